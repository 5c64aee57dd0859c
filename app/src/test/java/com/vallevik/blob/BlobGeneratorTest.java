package com.vallevik.blob;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlobGeneratorTest {
    @TempDir
    Path dir;

    @Test
    void generateWritesBinaryAsArrayBlocks() throws Exception {
        byte[] data = new byte[513];
        data[0] = (byte)0xFF;
        data[1] = 10;
        data[512] = 0x7F;
        File agent = dir.resolve("agent.bin").toFile();
        Files.write(agent.toPath(), data);

        BlobGenerator.generate(new String[] {agent.getPath(), dir.resolve("blob.cpp").toString()});

        String part = Files.readString(dir.resolve("agentblob0.cpp"));
        assertTrue(part.contains("bool BlobResource::writeFile0(FILE* file) {"));
        assertTrue(part.contains("{ unsigned char data[] = {0xFF,0x0A,0x00,"));
        assertTrue(part.contains("int written = fwrite(data, 1, 512, file);"));
        assertTrue(part.contains("{ unsigned char data[] = {0x7F};"));
        assertTrue(part.contains("int written = fwrite(data, 1, 1, file);"));
        assertTrue(part.contains("bool BlobResource::writeFile(FILE* file) {\n\tif (!writeFile0(file)) {"));
        assertFalse(Files.exists(dir.resolve("blob.cpp")));
        assertFalse(Files.exists(dir.resolve("agentblob1.cpp")));
    }

    @Test
    void everyHundredBlocksStartANewPart() throws Exception {
        File agent = dir.resolve("agent.bin").toFile();
        Files.write(agent.toPath(), new byte[100 * 512 + 1]);

        BlobGenerator.generate(new String[] {agent.getPath(), dir.resolve("blob.cpp").toString()});

        String first = Files.readString(dir.resolve("agentblob0.cpp"));
        String second = Files.readString(dir.resolve("agentblob1.cpp"));
        assertEquals(100, first.split("fwrite\\(").length - 1);
        assertFalse(first.contains("BlobResource::writeFile(FILE* file)"));
        assertTrue(second.contains("if (!writeFile0(file))"));
        assertTrue(second.contains("if (!writeFile1(file))"));
    }
}
