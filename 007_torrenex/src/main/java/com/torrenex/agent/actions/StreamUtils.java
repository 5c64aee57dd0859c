/*
 * Stream and file-name helpers: copy moves bytes in 32 KiB chunks with an optional byte limit and
 * XOR mode, and fileName normalises a path and can pick the first unused number.
 */
package com.torrenex.agent.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static final int BUFFER_SIZE = 32768;
    
    // 流拷贝
    public static long copy(InputStream inputstream, OutputStream outputstream) throws IOException {
        return copy(inputstream, outputstream, false, Long.MAX_VALUE);
    }
    
    /**
     * Copies until end of input or until writedSize bytes are written and returns the count.
     * Example: limit 40000 with a longer input writes 32768, then caps the second chunk at 7232
     * and stops; bytes read beyond the limit are not written.
     */
    public static long copy(InputStream inputstream, OutputStream outputstream, boolean byteBuffer, long writedSize) throws IOException {
        byte byteBuffer1[] = new byte[BUFFER_SIZE];
        long l = 0L;
        do {
            if(l >= writedSize)
                break;
            
            int i = inputstream.read(byteBuffer1);
            if(i == -1)
                break;
            // The cast cannot overflow because the minimum is at most i.
            i = (int)Math.min(i, writedSize - l);
            // 按字节异或 0x88
            if(byteBuffer) {
                for(int j = 0; j < i; j++)
                    byteBuffer1[j] ^= 136;
            }
            outputstream.write(byteBuffer1, 0, i);
            l += i;
        } while(true);
        return l;
    }
    
    /**
     * 构造文件名
     * 
     * @param fileName 文件名
     * @param suffix 后缀
     * @param num 是否追加未被占用的编号
     */
    public static String fileName(String fileName, String suffix, boolean num) {
        // fileName must not be null. Examples: " " with ".hprof" gives dump.hprof; "a.hprof"
        // numbered gives a.0.hprof, or a.1.hprof if that exists.
        fileName = fileName.trim();
        if(fileName.equals(""))
            fileName = "dump";
        if(!fileName.endsWith(suffix))
            fileName = fileName + suffix;
        
        if(num) {
            // Numbering goes before the suffix and starts at 0, taking the first name not on disk.
            String s1 = fileName.substring(0, fileName.length() - suffix.length());
            int i = 0;
            do {
                fileName = s1 + "." + i + suffix;
                i++;
            } while((new File(fileName)).exists());
        }
        
        return fileName;
    }
}
