/*
 * Deletes a file or a directory tree recursively while keeping entries that match the exclusion
 * strings. In a directory, each direct child whose path ends with an exclude is kept.
 * Subdirectories are emptied by a recursive call, and the other children are deleted before the
 * directory itself. A plain file is kept only if its path equals an exclude exactly.
 */
package cn.dradaria.redmagickyi.network.okhttp.utils;

import java.io.File;

public class FileUtils {

    /**
     * @param path     要删除的文件夹的所在位置
     * @param excludes 要排除的文件
     */
    public static void deleteDir(String path, String... excludes) {
        File dir = new File(path);
        if (dir.exists()) {
            // 获取文件夹下的所有文件与文件夹
            if (dir.isDirectory()) {
                String[] children = dir.list();
                // 递归删除目录中的子目录下
                for (String child : children) {
                    File file = new File(path, child);
                    // 有需要排除的文件
                    boolean isExclude = false;
                    for (String exclude : excludes) {
                        // This is a suffix match: the exclude "log.txt" also keeps
                        // "/d/applog.txt".
                        if (file.getPath().endsWith(exclude)) {
                            // 需要排除的文件
                            isExclude = true;
                            break;
                        }
                    }
                    if (isExclude) {
                        continue;
                    }
                    if (file.isDirectory()) {
                        // The recursive call gets no excludes, so exclusions apply only to direct
                        // children.
                        deleteDir(file.getAbsolutePath());
                        if (file.getPath().equals(path)) {
                            continue;
                        }
                    }
                    // File.delete returns false instead of throwing when it fails; the result is
                    // not checked.
                    file.delete();
                }
            } else {
                //文件情况，匹配文件就不删除
                boolean isMatchFile = false;
                for (String exclude : excludes) {
                    // Exact equality here, unlike the endsWith test used for children of a
                    // directory.
                    if (dir.getPath().equals(exclude)) {
                        isMatchFile = true;
                        break;
                    }
                }
                if (isMatchFile) {
                    return;
                }
            }
            // 这时候目录中的所有子目录都已删除完毕，可以删除目录了
            dir.delete();
        }
    };

}
