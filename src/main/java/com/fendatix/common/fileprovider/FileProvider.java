package com.fendatix.common.fileprovider;

import provider.BaseFileProvider;

public class FileProvider extends BaseFileProvider {
    public FileProvider() {
    }
}
