package base;

import transfer.BaseUploadService;

/** A transfer service that a BaseReceiver starts through its contract. */
public abstract class BaseService extends BaseUploadService {
    public abstract ServiceTarget getResultContract();
}
