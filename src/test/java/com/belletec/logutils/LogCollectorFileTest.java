package com.belletec.logutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LogCollectorFileTest {

    @Test
    public void loggedLinesWithinTheCapAreCollectedAndUploaded() throws Exception {
        final BlockingQueue<String> uploads = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/logs.upload", exchange -> {
            uploads.add(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            File dir = RuntimeEnvironment.getApplication().getFilesDir();
            FileLogger logger = new FileLogger(dir);
            logger.setMaxFileSize(4000);
            logger.clear();
            for (int i = 0; i < 200; i++)
                logger.i("line " + i + " ", "Test");
            logger.e("last words", "Test", new IllegalStateException("boom"));

            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/logs.upload?android=pkg";
            new LogCollectorFile(url).sendFile(logger, new File(dir, "dma_attachement.xml"));

            String upload = uploads.poll(10, TimeUnit.SECONDS);
            assertTrue(upload.contains("line 199 "));
            assertTrue(upload.contains("last words") && upload.contains("IllegalStateException: boom"));
            assertFalse(upload.contains("line 0 "));
            assertTrue(new File(dir, "dma_attachement.xml").length() <= 4000 + 2000);
        } finally {
            server.stop(0);
        }
    }
}
