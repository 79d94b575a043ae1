/*
 * Filesystem helpers: createFileByDeleteOldFile calls createOrExistsDir to build missing parent
 * folders before it creates a new empty file.
 */
package com.solratix.googleinstaller;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /**
     * 目录不存在则创建（含父目录），返回目录是否存在
     */
    public static boolean createOrExistsDir(String dirPath) {

        File file = new File(dirPath);
        // A path that exists as a plain file returns false and is left alone.
        return file.exists() ? file.isDirectory() : file.mkdirs();
    }

    /**
     * 删除旧文件，创建父目录和新的空文件，返回是否成功
     */
    public static boolean createFileByDeleteOldFile(File file) {

        if (file.exists() && !file.delete()) {
            return false;
        }
        File parent = file.getParentFile();
        // A bare file name has no parent, so there is nothing to create.
        if (parent != null && !createOrExistsDir(parent.getPath())) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
