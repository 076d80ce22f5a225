/*
 * Completion callback handed to FileDeleteTask when a merged cache file is deleted; it keeps the
 * service and the file's absolute path.
 */
package com.Ralritec.djsaymeowmeow.learntomeow;

final class FileDeleteCallbackImpl implements FileDeleteTask.FileDeleteCallback {
    final String absolutePath;
    final AudioCacheService service;
    FileDeleteCallbackImpl(final AudioCacheService service, final String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }
    @Override
    public final void onComplete(boolean result) {
    }
}
