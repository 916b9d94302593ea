package com.gardazo.xpos;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import qpos.QposReader;

/**
 * A linked pair of serial lines on this machine (pseudo-terminals that socat joins): the QPOS
 * reader stand-in answers on one, and the host opens the other, by its path.
 */
public class SerialPair implements AutoCloseable {
    public final String hostPort;
    public final QposReader reader;
    private final Process socat;

    public SerialPair() throws IOException, InterruptedException {
        File folder = Files.createTempDirectory("serial").toFile();
        File host = new File(folder, "host"), device = new File(folder, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !(host.exists() && device.exists()); i++) Thread.sleep(50);
        if (!host.exists()) throw new IOException("socat made no serial pair");
        hostPort = host.getPath();
        reader = new QposReader(new FileInputStream(device), new FileOutputStream(device)).start();
    }

    @Override
    public void close() throws InterruptedException {
        reader.drop();
        socat.destroy();
        socat.waitFor();
    }
}
