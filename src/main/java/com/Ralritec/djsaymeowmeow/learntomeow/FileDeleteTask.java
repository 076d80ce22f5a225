package com.Ralritec.djsaymeowmeow.learntomeow;

// SKELETON: to be written for real
public class FileDeleteTask {
    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }
    public FileDeleteTask(FileDeleteCallback callback) { }
    public void execute(String... paths) { throw new UnsupportedOperationException(); }
}
