/* The example: plays the host's part (the adapter wizard at design time, the runtime caller at runtime). */
package example;

import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.cloud.adapter.kafka.common.pages.KafkaAdapterPlugin;
import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.MessageType;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.kafka.common.KafkaConnectionHandler;
import oracle.cloud.connector.kafka.common.consume.AssignmentStrategy;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterException;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterPageState;
import oracle.tip.tools.adapters.cloud.api.ICloudAdapterPage;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Filter;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Message;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Topic;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.service.LoggerService;
import oracle.tip.tools.presentation.uiobjects.sdk.EditField;
import oracle.tip.tools.presentation.uiobjects.sdk.IGroupObject;
import oracle.tip.tools.presentation.uiobjects.sdk.IPopupDialog;
import oracle.tip.tools.presentation.uiobjects.sdk.UIError;
import oracle.tip.tools.presentation.uiobjects.sdk.UIObject;

/**
 * Usage: COMMAND CONNECTION.properties [ARGS]; see README.md. The connection file holds the
 * connection properties; its csf.* entries go to the credential store under csfMap and csfkey.
 */
public class KafkaAdapterHost {

    /**
     * Sets the java.util.logging SimpleFormatter pattern so each record prints as its level, a
     * colon and its message on one line. Any exception from run, including a missing argument, is
     * printed, and the process exits with status 1.
     */
    public static void main(String[] args) {
        System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s%n");
        try {
            run(args);
        } catch (Exception e) {
            System.out.println("failed: " + e);
            System.exit(1);
        }
    }

    /**
     * args[0] is the command, args[1] the connection file, and everything after that lands in
     * rest. wizard, publish and consume read their own arguments and return before any admin
     * handler exists. The remaining commands share one ADMIN handler, for example "partitions
     * c.properties orders" prints fetchPartitions("orders").
     */
    static void run(String[] args) throws Exception {
        Map<String, String> conn = readConnection(args[1]);
        // List.of and its subList cannot be changed, so the copy is needed for the remove(0) and
        // removeIf calls below.
        List<String> rest = new ArrayList<>(List.of(args).subList(2, args.length));
        switch (args[0]) {
        case "wizard":
            // Java evaluates arguments left to right, so the first remove(0) takes the plugin id,
            // the second the operation, and the rest are the changes.
            wizard(conn, rest.remove(0), rest.remove(0), rest);
            return;
        case "publish":
            // The topic is removed first, then options strips the name=value arguments out of
            // rest. The rest passed last therefore holds only the message arguments.
            publish(conn, rest.remove(0), options(rest), rest);
            return;
        case "consume":
            consume(conn, rest.remove(0), rest.remove(0), options(rest));
            return;
        }
        // Any command not matched above reaches this point, an unknown one included, and builds
        // the admin handler before the default branch rejects it.
        KafkaConnectionHandler admin = handler(ConnectionType.ADMIN, null, null, conn, new HashMap<>());
        switch (args[0]) {
        case "test": System.out.println("connection ok: " + admin.testConnection()); break;
        case "topics": System.out.println(admin.fetchTopics()); break;
        case "partitions": System.out.println(admin.fetchPartitions(rest.get(0))); break;
        case "config": admin.fetchConfigurations(rest.get(0)).forEach((k, v) -> System.out.println(k + "=" + v)); break;
        default: throw new IllegalArgumentException("unknown command " + args[0]);
        }
    }

    /**
     * Keys starting with "csf." lose that prefix and go to a separate map, and every other key
     * goes into the connection map. For example, "csf.password=x" becomes password=x in the
     * credential map. The replaceFirst runs on every key but only changes csf.-prefixed ones.
     */
    static Map<String, String> readConnection(String file) throws Exception {
        Properties properties = new Properties();
        try (FileReader reader = new FileReader(file)) {
            properties.load(reader);
        }
        Map<String, String> conn = new HashMap<>(), csf = new HashMap<>();
        properties.forEach((k, v) -> (k.toString().startsWith("csf.") ? csf : conn).put(k.toString().replaceFirst("^csf\\.", ""), v.toString()));
        // The store location comes from the plain csfMap and csfkey entries, so those two must not
        // carry the csf. prefix themselves.
        if (!csf.isEmpty())
            CredentialStoreFrameworkWrapperImpl.storeCSFCredentials(conn.get("csfMap"), conn.get("csfkey"), csf);
        return conn;
    }

    /**
     * An option is a name of word characters, dots or hyphens, then "=" and anything.
     * "header.trace-id=7" matches. "k:a=b" does not, because ":" is outside the class, so it stays
     * a message.
     */
    private static final String OPTION = "[\\w.-]+=.*";

    /** Takes the name=value arguments out of the list. */
    static Map<String, String> options(List<String> args) {
        // With a split limit of 2 the value keeps later "=" signs, so "x=a=b" gives x → "a=b". If
        // a name repeats, the last value wins.
        Map<String, String> options = new HashMap<>();
        for (String arg : args)
            if (arg.matches(OPTION))
                options.put(arg.split("=", 2)[0], arg.split("=", 2)[1]);
        // The matching arguments are removed after the loop rather than during it, so the list is
        // never changed while it is being iterated.
        args.removeIf(arg -> arg.matches(OPTION));
        return options;
    }

    /**
     * The plugin id comes from the "plugin" option and defaults to "kafka". The logging services
     * are set before initializeConfig runs.
     */
    public static KafkaConnectionHandler handler(ConnectionType type, MessageType messageType, String operation,
            Map<String, String> conn, Map<String, String> operationProperties) throws Exception {
        KafkaConnectionHandler handler = new KafkaConnectionHandler(type, messageType,
                operationProperties.getOrDefault("plugin", "kafka"), "example", operation, conn, operationProperties);
        handler.setLoggerService(new LoggerService());
        handler.setCloudAdapterLoggingService(new CloudAdapterLoggingService());
        handler.initializeConfig();
        return handler;
    }

    /** Options: type=STRING|BYTE, partition=N, header.NAME=VALUE, tx=commit|abort; messages: KEY:VALUE. */
    static void publish(Map<String, String> conn, String topic, Map<String, String> options, List<String> values) throws Exception {
        // valueOf is case-sensitive, so any type other than STRING or BYTE throws
        // IllegalArgumentException.
        MessageType type = MessageType.valueOf(options.getOrDefault("type", "STRING"));
        // The whole options map goes to the handler as operation properties, header.* and tx
        // included.
        KafkaConnectionHandler handler = handler(ConnectionType.PRODUCER, type, "Produce", conn, options);
        Map<String, String> headers = new HashMap<>();
        // substring(7) drops "header.", so header.trace=1 becomes header trace=1. Every message
        // shares this one map.
        options.forEach((k, v) -> { if (k.startsWith("header.")) headers.put(k.substring(7), v); });
        List<Message<Object, Object>> messages = new ArrayList<>();
        for (String value : values) {
            // With a limit of 2 the value keeps later colons: "k:v:w" gives key k and value "v:w".
            // An argument without ":" has no kv[1].
            String[] kv = value.split(":", 2);
            // For BYTE, key and value are sent as UTF-8 bytes. For STRING they stay strings.
            Message<Object, Object> message = MessageType.BYTE == type ?
                new Message<>(kv[0].getBytes(StandardCharsets.UTF_8), kv[1].getBytes(StandardCharsets.UTF_8)) :
                new Message<>(kv[0], kv[1]);
            // With no partition option the partition is null, which leaves the choice to the
            // producer's partitioner.
            message.setPartition(options.containsKey("partition") ? Integer.valueOf(options.get("partition")) : null);
            message.setHeaders(headers);
            messages.add(message);
        }
        String tx = options.get("tx");
        // A tx option adds a transactional.id built from the topic, for example "example-orders"
        // for topic orders. Without tx, null is passed.
        handler.acquireConnection(null == tx ? null : Map.of("transactional.id", "example-" + topic));
        try {
            if (null != tx)
                handler.initializeTransaction();
            handler.produceMessages(topic, messages);
            if ("commit".equals(tx))
                handler.commitTransaction();
            else if ("abort".equals(tx))
                handler.abortTransaction();
            System.out.println("published " + messages.size() + (null == tx ? "" : " in a transaction, " + tx));
        } finally {
            // The connection is released in finally, so it is released even when the send or the
            // transaction fails.
            handler.releaseConnection();
        }
    }

    /** Options: type, GroupId, ConsumeStrategy, ClientId, MaxRecords, partition, offset, timeout (ms), max, commit=true. */
    static void consume(Map<String, String> conn, String operation, String topic, Map<String, String> options) throws Exception {
        MessageType type = MessageType.valueOf(options.getOrDefault("type", "STRING"));
        KafkaConnectionHandler handler = handler(ConnectionType.CONSUMER, type, operation, conn, options);
        // The operation ConsumeByOffset selects ASSIGN, which reads the given partition from the
        // given offset. Any other operation subscribes through the group.
        boolean byOffset = "ConsumeByOffset".equals(operation);
        Topic t = new Topic(topic, options.containsKey("partition") ? Integer.valueOf(options.get("partition")) : null,
                            options.containsKey("offset") ? Long.valueOf(options.get("offset")) : null);
        // The timeout defaults to 5000 ms. Without max the limit is null, so only the timeout ends
        // the polling.
        Filter filter = new Filter(Long.parseLong(options.getOrDefault("timeout", "5000")),
                                   options.containsKey("max") ? Integer.valueOf(options.get("max")) : null);
        handler.acquireConnection();
        try {
            List<Message<Object, Object>> messages = handler.consumeMessages(List.of(t), filter,
                    byOffset ? AssignmentStrategy.ASSIGN : AssignmentStrategy.SUBSCRIBE);
            for (Message<Object, Object> m : messages)
                System.out.println("partition=" + m.getPartition() + " offset=" + m.getOffset() + " key=" + text(m.getKey())
                                   + " value=" + text(m.getValue()) + " headers=" + m.getHeaders());
            System.out.println("consumed " + messages.size());
            // Offsets are committed only for exactly commit=true, and only after every record has
            // been printed.
            if ("true".equals(options.get("commit"))) {
                handler.commitSync();
                System.out.println("committed");
            }
        } finally {
            handler.releaseConnection();
        }
    }

    /**
     * Keys and values of the BYTE type arrive as byte[], so they are decoded as UTF-8. Anything
     * else prints through its own toString.
     */
    private static Object text(Object value) {
        return value instanceof byte[] ? new String((byte[])value, StandardCharsets.UTF_8) : value;
    }

    /**
     * The wizard: shows the configure page, applies each change (Field=value sets a field and tells
     * the page; a bare Field, such as Ok or AdvancedOptions, is a click; context.Name=value sets a
     * context object), then validates and saves the page.
     */
    static void wizard(Map<String, String> conn, String pluginId, String operation, List<String> changes) throws Exception {
        AdapterPluginContext context = new AdapterPluginContext(pluginId, conn, new LoggerService());
        // OPERATION is set before the plugin builds its pages, so the pages can read it from the
        // start.
        context.setContextObject("OPERATION", operation);
        // Only ConfigurePageId is shown and edited. The whole map is still passed to each page
        // call so the pages can reach one another.
        LinkedHashMap<String, ICloudAdapterPage> pages = new KafkaAdapterPlugin(context).getEditPages();
        ICloudAdapterPage page = pages.get("ConfigurePageId");
        try {
            System.out.println(page.getPageName() + " | " + page.getPageTitle() + " | " + page.getWelcomeText());
            // The context objects given first are the saved endpoint's, there before the page is shown.
            while (!changes.isEmpty() && changes.get(0).startsWith("context."))
                setContext(context, changes.remove(0).split("=", 2));
            // After each change the fields are replaced by the page's updated list, so a later
            // change can find a field that an earlier one added.
            LinkedList<EditField> fields = page.getPageEditFields();
            for (String change : changes) {
                String[] nv = change.split("=", 2);
                if (nv[0].startsWith("context.")) {
                    setContext(context, nv);
                    continue;
                }
                // A bare name sets no value. It is still passed as the triggering field below,
                // which counts as a click.
                if (nv.length > 1)
                    find(fields, nv[0]).setValue(nv[1]);
                CloudAdapterPageState state = page.getUpdatedEditPages(pages, fields, nv[0]);
                fields = state.getPageEditFields();
                if (state.isNavigateToChildPage()) {
                    ICloudAdapterPage child = page.getChildrenEditPages().get(state.getChildPageId());
                    System.out.println("child page " + child.getPageId() + ": " + child.getPageName() + " " + child.getPageEditFields());
                }
            }
            print(fields, "");
            // The result maps page ids to error arrays. The page is saved only when the map has no
            // entries at all.
            LinkedHashMap<String, UIError[]> errors = page.validatePage(pages, fields);
            for (UIError[] pageErrors : errors.values())
                for (UIError e : pageErrors)
                    System.out.println("validation error: " + e.getMessage());
            if (errors.isEmpty())
                page.updateBackEndModel(pages, fields);
            pages.forEach((id, p) -> System.out.println(id + (p.isDisablePage() ? " disabled" : " enabled")));
            System.out.println("context: " + context.getContextObjects());
        } catch (CloudAdapterException e) {
            System.out.println("error " + e.getErrorDetail().getErrorCode() + ": " + e.getErrorDetail().getErrorMessage()
                               + "\n(" + e.getCause() + ")");
        }
    }

    private static void setContext(AdapterPluginContext context, String[] nv) {
        // substring(8) drops "context.". "true" and "false" become Boolean values, and any other
        // value stays a String. For example, context.x=1 sets x to "1".
        context.setContextObject(nv[0].substring(8), nv[1].matches("true|false") ? (Object)Boolean.valueOf(nv[1]) : nv[1]);
    }

    /** The field's control, also inside a group or dialog; null where there is none. */
    public static UIObject find(List<EditField> fields, String name) {
        // The search is depth-first. A field's own name is checked before its group or dialog is
        // searched, and the first match wins.
        for (EditField field : fields) {
            if (name.equals(field.getName()))
                return field.getObject();
            List<EditField> inner = inner(field.getObject());
            UIObject found = null == inner ? null : find(inner, name);
            if (null != found)
                return found;
        }
        return null;
    }

    private static List<EditField> inner(UIObject object) {
        // Returns null for controls that hold no nested fields, which ends the recursion in find
        // and print.
        return object instanceof IGroupObject ? ((IGroupObject)object).getEditFields() :
               object instanceof IPopupDialog ? ((IPopupDialog)object).getEditFields() : null;
    }

    private static void print(List<EditField> fields, String indent) {
        for (EditField field : fields) {
            // Each nesting level adds four spaces of indent. The label is shown in parentheses
            // only when one exists.
            System.out.println(indent + field.getName() + (null == field.getLabel() ? "" : " (" + field.getLabel() + ")")
                               + ": " + field.getObject());
            if (null != inner(field.getObject()))
                print(inner(field.getObject()), indent + "    ");
        }
    }
}
