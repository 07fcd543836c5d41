package oracle.cloud.adapter.kafka.common.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import oracle.cloud.connector.kafka.common.KafkaConnectionHandler;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;

/**
 * Design-time look-ups through an ADMIN KafkaConnectionHandler, and the store cache directories.
 */
public class KafkaAdapterUtil {

    public static List<String> getTopics(AdapterPluginContext context) throws Exception {
        return getAdminHandler(context).fetchTopics();
    }

    public static List<String> getPartitions(AdapterPluginContext context, String topic) throws Exception {
        List<String> partitions = new ArrayList<>();
        // For example, partitions 0, 1 and 2 come back as "0", "1" and "2".
        for (Integer partition : getAdminHandler(context).fetchPartitions(topic))
            partitions.add(String.valueOf(partition));
        return partitions;
    }

    private static KafkaConnectionHandler getAdminHandler(AdapterPluginContext context) throws Exception {
        // The handler gets no message type and no operation properties. The logger is set before
        // initializeConfig runs.
        KafkaConnectionHandler handler =
            new KafkaConnectionHandler(ConnectionType.ADMIN, null, context.getPluginID(), null,
                                       (String)context.getContextObject("OPERATION"),
                                       context.getConnectionProperties(), null);
        handler.setLoggerService(context.getLoggerService());
        handler.initializeConfig();
        return handler;
    }

    public static void createDir(String path) {
        new File(path).mkdirs();
    }

    public static String getCacheLocation(String connectionId) {
        return cacheDir("design", connectionId);
    }

    public static String getRuntimeCacheLocation(String connectionId) {
        return cacheDir("runtime", connectionId);
    }

    private static String cacheDir(String kind, String connectionId) {
        // With a tmpdir of "/tmp" and connection c1, the design path is
        // "/tmp/kafka-adapter/design/c1".
        String path = System.getProperty("java.io.tmpdir") + File.separator + "kafka-adapter" + File.separator +
                      kind + File.separator + connectionId;
        createDir(path);
        return path;
    }

    /**
     * The given stream is closed even when the copy fails, and an existing file at the path is
     * replaced.
     */
    public static void extractFile(InputStream in, String path) throws Exception {
        try (InputStream stream = in) {
            Files.copy(stream, new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void deleteDir(File dir) {
        // Children are deleted before their directory, because a directory can only be deleted
        // once it is empty. listFiles returns null for a plain file, which is simply deleted.
        File[] children = dir.listFiles();
        if (null != children)
            for (File child : children)
                deleteDir(child);
        dir.delete();
    }
}
