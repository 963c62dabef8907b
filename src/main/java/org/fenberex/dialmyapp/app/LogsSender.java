/*
 * Uploads logs over HTTPS to the logs.upload endpoint on the configured API host, tagging the
 * request with the package name and device id. Each call recreates an empty attachment file in the
 * app's files directory and sends it using either the given logger or a new FileLogger over that
 * same directory.
 */
package org.fenberex.dialmyapp.app;

import com.belletec.logutils.FileLogger;
import com.belletec.logutils.LogCollectorFile;

import java.io.File;
import java.io.IOException;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.userdata.DeviceIdUtil;

public class LogsSender{

    public static void sendLogsThroughHttp(BaseApplication application, FileLogger logger) {
        String urlStr = "https://" + RestClientConfiguration.getAPIServerHost(application) + "/logs.upload?android=" + BaseApplication.getPackageForNetwork(application) + "&pid=" + DeviceIdUtil.getDeviceId(application);
        LogCollectorFile logCollectorFile = new LogCollectorFile(application, urlStr);
        File dir = application.getFilesDir();
        File dma_attach = new File(dir, "dma_attachement.xml");
        // Deleting and recreating the file makes every upload start from an empty attachment.
        try {
            if (!dma_attach.exists())
                dma_attach.createNewFile();
            else {
                dma_attach.delete();
                dma_attach.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When the file could not be created or read, nothing is sent.
        if(dma_attach.exists() && dma_attach.canRead()) {
            if (logger == null) {
                try {
                    logCollectorFile.sendFile(new FileLogger(application.getFilesDir()), dma_attach);
                } catch (IOException e) {

                }
            } else {
                logCollectorFile.sendFile(logger, dma_attach);
            }
        }
    }
}
