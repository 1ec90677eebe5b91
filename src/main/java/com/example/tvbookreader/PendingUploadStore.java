/*
 * Copies an uploaded book into cache/uploads before it reaches the library. stage writes exactly
 * the declared number of bytes, and removes its file and throws if the stream ends early. After a
 * successful stage the caller either passes the file to accept, which imports it through
 * BookStore.importFile and then deletes the staged copy, or to cancel, which only deletes it.
 */
package com.example.tvbookreader;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 先把上传的书完整写入暂存文件，再导入书库，半截的上传不会进入书库。 */
final class PendingUploadStore {
    private PendingUploadStore() {}

    /** 从输入流读取 length 字节到暂存文件；流提前结束时删除暂存文件并抛出异常。 */
    static File stage(Context context, String fileName, InputStream input, int length)
            throws IOException {
        File dir = new File(context.getCacheDir(), "uploads");
        if (!dir.exists()) dir.mkdirs();
        // getName drops any directory part the browser sent.
        File staged = new File(dir, new File(fileName).getName());
        OutputStream output = new FileOutputStream(staged);
        boolean complete = false;
        try {
            byte[] buffer = new byte[16384];
            int remaining = length;
            while (remaining > 0) {
                // Never asks for more than remaining, so bytes after the declared length stay
                // unread in the stream.
                int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
                if (read == -1) throw new EOFException("上传内容不完整");
                output.write(buffer, 0, read);
                remaining -= read;
            }
            complete = true;
        } finally {
            output.close();
            // Runs on an early end and on any write failure, so an incomplete file is never left
            // behind.
            if (!complete) staged.delete();
        }
        return staged;
    }

    /** 把暂存文件导入书库，删除暂存副本，返回书库里的书。 */
    static File accept(Context context, File staged) throws IOException {
        File imported = BookStore.importFile(context, staged);
        // Reached only when importFile returns normally. If the import throws, the staged file
        // stays for the caller to cancel.
        cancel(staged);
        return imported;
    }

    static void cancel(File staged) {
        staged.delete();
    }
}
