/*
 * Converts a binary file into C++ source that rewrites it byte for byte through fwrite. generate
 * reads the input in 512-byte chunks and emits each one as an inline array plus a checked write.
 * Every 100 chunks it closes the current numbered function and file and opens the next through
 * openPartWriter, which writes the include line, the function header and the preprocessor guard.
 * After the last chunk it appends a writeFile function that calls the numbered parts in order and
 * stops at the first one that fails.
 */
package com.vallevik.blob;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

public class BlobGenerator {
    public static void generate(String[] args) throws IOException {
        File agent = new File(args[0]);
        // Only the parent directory of the second argument is used, and every part file is created
        // there.
        File outputDirectory = new File(args[1]).getParentFile();
        System.out.println("Creating agentblob in "+outputDirectory);
        InputStream in = new BufferedInputStream(new FileInputStream(agent));
        PrintWriter out = null;
        try {
            int fileCount = 0;
            out = openPartWriter(outputDirectory, fileCount++);
            int lineCount = 0;
            byte[] b = new byte[512];
            int read = in.read(b);
            // read returns -1 at end of stream; a short final chunk is emitted with its actual
            // length rather than 512.
            while (read>0) {
                out.println("	{ unsigned char data[] = "+toHexLiteral(b, read)+";");
                out.println(
                    "	int written = fwrite(data, 1, "+read+", file);\n"+
                    "	if (written != "+read+") {\n"+
                    "		return false;\n"+
                    "	} }"
                    );
                read = in.read(b);
                lineCount++;
                // Example: 250 chunks give parts 0 and 1 with 100 chunks each and part 2 with 50.
                // When the count is an exact multiple of 100, the last part opened holds no chunks
                // but still returns true.
                if (lineCount%100==0) {
                    out.println("#endif");
                    out.println("    return true;");
                    out.println("}");
                    out.close();
                    out = openPartWriter(outputDirectory, fileCount++);
                }
            }
            out.println("#endif");
            out.println("    return true;");
            out.println("}");
            // fileCount now equals the number of parts opened, so the loop calls writeFile0
            // through writeFile(fileCount-1) in file order, appended to the last part.
            out.println("bool BlobResource::writeFile(FILE* file) {");
            for (int i=0; i<fileCount; i++) {
                out.println(
                        "	if (!writeFile"+(i)+"(file)) {\n" +
    					"		return false;\n"+
                        "	}");
            }
            out.println("    return true;");
            out.println("}");
        } finally {
            if (out != null) {
                out.close();
            }
            in.close();
        }
    }
	
	private static PrintWriter openPartWriter(File outputDirectory, int fileCount) throws FileNotFoundException {
		PrintWriter out = new PrintWriter(new File(outputDirectory, "agentblob"+fileCount+".cpp"));
        out.println("#include \"jprofiler.h\"");
        out.println();
        out.println("bool BlobResource::writeFile"+(fileCount)+"(FILE* file) {");
        out.println("#ifdef JPROFILER_BLOB_RESOURCE");
		return out;
	}
    private static String toHexLiteral(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i=0; i<len; i++) {
            // Bytes are signed, so adding 256 maps -1 to 255, emitted as 0xFF; a single hex digit
            // such as A is padded to 0x0A.
            int v = data[i];
            if (v<0) {
                v = 256+v;
            }
            sb.append("0x");
            String hexString = Integer.toHexString(v).toUpperCase();
            if (hexString.length()<2) {
                sb.append("0");
            }
            sb.append(hexString);
            if (i<len-1) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
