package base;

import androidx.activity.result.g_2;

import transfer.BaseUploadService;

/** A transfer service that a BaseReceiver starts through its contract. */
public abstract class BaseService extends BaseUploadService {
    public abstract g_2 getResultContract();
}
