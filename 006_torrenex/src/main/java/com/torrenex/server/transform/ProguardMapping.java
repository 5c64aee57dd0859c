/*
 * Translates renamed class and method names back to their original names using a text mapping
 * file. load scans the file once and keeps the file for later use. For each class header line it
 * records the original name, keyed by the renamed name, plus the byte offset where that class's
 * member lines start. mapClass answers from that static in-memory map alone. mapMethod seeks to
 * the stored offset and rescans the member lines, comparing them with return and parameter types
 * rebuilt from an ASM descriptor. Until load has stored entries, both lookups return their input
 * unchanged.
 */
package com.torrenex.server.transform;

import com.google.common.io.CountingInputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProguardMapping
{
    /**
     * Holds the original class name and the byte offset of the first line after its header line.
     */
    public static class MappingEntry
    {
        final String originalName;
        final long offset;

        public MappingEntry(String originalName, long offset)
        {
            this.originalName = originalName;
            this.offset = offset;
        }

        @Override
        public String toString()
        {
            return originalName + ":" + offset;
        }
    }

    /**
     * Map of obfuscated name to original name and the file position where the member lines of the class begin in the mapping file
     */
    private static Map<String, MappingEntry> mappings = new ConcurrentHashMap<String, ProguardMapping.MappingEntry>();

    private static File mappingFile;

    /**
     * Only unindented lines containing " -> " are class headers; for "com.foo.Bar -> a.b:" the key
     * is "a.b" and the value is "com.foo.Bar" with the given offset.
     */
    private static void parseLine(StringBuilder builder, long pos)
    {
        if (!builder.isEmpty() && builder.charAt(0) != ' ')
        {
            int i = builder.indexOf(" -> ");
            if (i > -1)
            {
                String classname = builder.substring(0, i).intern();
                // Drops the final character, the header's trailing colon.
                String obscurname = builder.substring(i + 4, builder.length() - 1).intern();
                // A repeated renamed name replaces the earlier entry.
                mappings.put(obscurname, new MappingEntry(classname, pos));
            }
        }
    }

    /**
     * Entries from earlier calls are never cleared, so repeated loads accumulate; read errors are
     * logged, not thrown, and mappingFile is set even when the path is not a file.
     */
    public synchronized static void load(File file)
    {
        log.info("using proguard file {}, {}", file.getAbsolutePath(), file.isFile());
        mappingFile = file;
        try
        {
            if (file.isFile())
            {
                // The byte count serves as the seek offset that mapMethod later uses.
                CountingInputStream is = new CountingInputStream(new BufferedInputStream(new FileInputStream(file)));
                int c = is.read();
                StringBuilder builder = new StringBuilder();
                while (c > -1)
                {
                    if (c == '\n')
                    {
                        // Right after reading '\n', the count is the offset of the next line's
                        // first byte, where this class's member lines begin.
                        parseLine(builder, is.getCount());
                        builder.setLength(0);
                    }
                    else if (c != '\r')
                    {
                        builder.append((char)c);
                    }
                    c = is.read();
                }
                // Handles a final line that has no terminating newline; its offset is then the
                // file length.
                if (!builder.isEmpty())
                {
                    parseLine(builder, is.getCount());
                }
                is.close();
            }
        }
        catch (Throwable e)
        {
            LoggerFactory.getLogger("server").error("could not read obfuscation file", e);
            e.printStackTrace();
        }
        log.info("found {} classes", mappings.size());
    }

    /**
     * Keys are dotted names as written in the file; unknown names are returned unchanged.
     */
    public static String mapClass(String name)
    {
        MappingEntry b = mappings.get(name);
        if (b != null)
        {
            name = b.originalName;
        }
        return name;
    }

    /**
     * Builds a source-style name, mapping class element types; for "[[La/b;" with a.b known as
     * com.foo.Bar this yields "com.foo.Bar[][]", and "I" yields "int".
     */
    private static String typeName(Type type)
    {
        int dimensions = 0;
        // sort 9: array type
        if (type.getSort() == 9)
        {
            dimensions = type.getDimensions();
            type = type.getElementType();
        }
        // sort 10: object type
        if (type.getSort() == 10)
        {
            StringBuilder builder = new StringBuilder(mapClass(type.getClassName()));
            builder.append("[]".repeat(dimensions));
            return builder.toString();
        }
        else
        {
            return type.getClassName() + "[]".repeat(dimensions);
        }
    }

    /**
     * owner actually holds the return type name; descriptor holds the parameter list in the file's
     * "(int,com.foo.Bar)" form.
     */
    private static class MethodSignature
    {
        private String owner;
        private String descriptor;
    }

    /**
     * For "(ILa/b;)V" this gives owner "void" and descriptor "(int,com.foo.Bar)", with no spaces
     * after commas, matching the file.
     */
    private static MethodSignature parseSignature(String s)
    {
        MethodSignature sig = new MethodSignature();
        Type type = Type.getReturnType(s);
        sig.owner = typeName(type);

        Type[] argumentTypes = Type.getArgumentTypes(s);
        StringBuilder builder = new StringBuilder("(");
        for (int i=0; i<argumentTypes.length; i++)
        {
            builder.append(typeName(argumentTypes[i]));
            if (i < argumentTypes.length -1)
            {
                builder.append(",");
            }
        }
        builder.append(")");
        sig.descriptor = builder.toString();
        return sig;
    }

    /**
     * Shares the class lock with load; returns methodname unchanged when the owner is unknown, the
     * file is gone, no line matches, or reading fails.
     */
    static synchronized String mapMethod(String owner, String methodname, String methoddesc)
    {
        MappingEntry b = mappings.get(owner);
        if (b != null && mappingFile != null && mappingFile.isFile())
        {
        	RandomAccessFile raf = null;
        	BufferedReader reader = null;
            try
            {
                MethodSignature methodSig = parseSignature(methoddesc);
                raf = new RandomAccessFile(mappingFile, "r");
                raf.seek(b.offset);
                // The stream reads from the descriptor's current position, so the seek above
                // decides where reading starts.
                reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(raf.getFD()), StandardCharsets.UTF_8));

                String line = reader.readLine();
                // Member lines are indented four spaces; the first line without that indent is the
                // next class header and ends the scan.
                while (line != null && line.startsWith("    "))
                {
                    // Only entries with a line-number range, digits right after the indent, are
                    // examined.
                    if (Character.isDigit(line.charAt(4)))
                    {
                        int c1 = line.indexOf(':');
                        if (c1 > -1)
                        {
                            int c2 = line.indexOf(':', c1 + 1);
                            if (c2 > -1)
                            {
                                int s = line.indexOf(" -> ");
                                if (s > -1)
                                {
                                    // For "    12:14:void start(int) -> a" the signature is "void
                                    // start(int)" and realName is "a".
                                    String signature = line.substring(c2 + 1, s);
                                    String realName = line.substring(s + 4);
                                    if (realName.equals(methodname))
                                    {
                                        int p = signature.indexOf('(');
                                        if (p > -1)
                                        {
                                            String parameters = signature.substring(p);
                                            // The last space before '(' separates the return type
                                            // "void" from the original name "start".
                                            int i = signature.lastIndexOf(' ', p);
                                            if (i > -1)
                                            {
                                                String returnValue = signature.substring(0, i);
                                                String originalName = signature.substring(i + 1, p);
                                                if (parameters.equals(methodSig.descriptor)
                                                    && returnValue.equals(methodSig.owner))
                                                {
                                                    // Returning here still runs the finally block, which
                                                    // closes both handles.
                                                    return originalName;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    line = reader.readLine();
                }
                reader.close();
                raf.close();
            }
            catch (Throwable e)
            {
                log.error("could not read obfuscation file for method {}.{}", b.originalName, methodname, e);
                e.printStackTrace();
            }
            finally
            {
            	// On the normal path these handles were already closed; failures from closing
            	// again are ignored.
            	if (reader != null)
            	{
            		try
                    {
                        reader.close();
                    }
                    catch (Throwable t)
                    {
                    }
            	}
				if (raf != null)
				{
					try
					{
						raf.close();
					}
					catch (Throwable t)
					{
					}
				}
            }
        }
        return methodname;
    }

    private static final Logger log = LoggerFactory.getLogger("server");
}
