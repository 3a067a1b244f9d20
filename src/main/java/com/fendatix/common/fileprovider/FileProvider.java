/*
 * Subclass of the androidx FileProvider that adds no behaviour of its own.
 */
package com.fendatix.common.fileprovider;

public class FileProvider extends androidx.core.content.FileProvider {
    public FileProvider() {
    }
}
