/*
 * Drives the Kafka configure page with the calls the wizard makes, against the local broker on
 * port 9092. Each test starts with show, which builds a fresh plug-in context holding the
 * operation, asks the plug-in for its edit pages, and keeps the ConfigurePageId page and its
 * fields. After that, change sets one field and asks the page to react to it, and value reads a
 * field back. The assertions check three things: the field names before ConfigSeperator, the
 * context objects the page stores, and which sibling pages it disables.
 */
package oracle.cloud.adapter.kafka.common.pages;

import static oracle.cloud.adapter.kafka.common.util.KafkaAdapterConstants.CONSUME_STRATEGIES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import example.KafkaAdapterHost;
import oracle.cloud.connector.kafka.common.Broker;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterException;
import oracle.tip.tools.adapters.cloud.api.CloudAdapterPageState;
import oracle.tip.tools.adapters.cloud.api.ICloudAdapterPage;
import oracle.tip.tools.ide.adapters.cloud.api.plugin.AdapterPluginContext;
import oracle.tip.tools.ide.adapters.cloud.api.service.LoggerService;
import oracle.tip.tools.presentation.uiobjects.sdk.EditField;

import org.junit.Test;

/** The configure page, reached through the plug-in's pages, as the wizard drives it. */
public class KafkaConfigPageTest {

    private AdapterPluginContext context;
    private LinkedHashMap<String, ICloudAdapterPage> pages;
    private ICloudAdapterPage page;
    /**
     * The page's own field list, edited in place by change. Reading it again through
     * getPageEditFields rebuilds it from the context, as the re-entrant cases do.
     */
    private LinkedList<EditField> fields;

    /**
     * Replaces context, pages, page and fields on every call, so any context object set beforehand
     * is lost. Tests that need UIReEntrantMode or a saved strategy set it after show and then read
     * the fields again.
     */
    private void show(String pluginId, String operation, Map<String, String> conn) throws Exception {
        context = new AdapterPluginContext(pluginId, conn, new LoggerService());
        context.setContextObject("OPERATION", operation);
        // This map is the one that getUpdatedEditPages, validatePage and updateBackEndModel
        // receive, so a sibling page disabled by a choice shows up in this same map.
        pages = new KafkaAdapterPlugin(context).getEditPages();
        page = pages.get("ConfigurePageId");
        fields = page.getPageEditFields();
    }

    private void show(String operation) throws Exception {
        // The plain listener on port 9092, with security policy NONE.
        show("kafka", operation, Broker.conn("NONE", 9092));
    }

    /**
     * A null value fires the field's event without changing the field, the way a button press does
     * (Ok, AdvancedOptions). The returned state says whether the wizard should move to a child
     * page.
     */
    private CloudAdapterPageState change(String field, String value) throws Exception {
        if (null != value)
            KafkaAdapterHost.find(fields, field).setValue(value);
        return page.getUpdatedEditPages(pages, fields, field);
    }

    private String value(String field) {
        return KafkaAdapterHost.find(fields, field).getValue();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (EditField field : fields)
            names.add(field.getName());
        // Only the names before ConfigSeperator count: for Produce that is Topic, PGroup and
        // TPSeperator. If the separator is missing, indexOf gives -1 and subList throws
        // IndexOutOfBoundsException.
        return names.subList(0, names.indexOf("ConfigSeperator"));
    }

    @Test
    public void showsTheTopicsAndTheFieldsOfEachOperation() throws Exception {
        // A fresh one-partition topic, so the Topic field's text can only list it if the page read
        // the broker's current topics.
        String topic = Broker.topic(1);
        show("Produce");
        assertEquals("Operations", page.getPageName());
        assertTrue(KafkaAdapterHost.find(fields, "Topic").toString().contains(topic));
        assertEquals(List.of("Topic", "PGroup", "TPSeperator"), names());
        show("ConsumeByOffset");
        assertEquals(List.of("Topic", "PGroup", "TPSeperator"), names());
        show("Receive");
        assertEquals(List.of("Topic", "PGroup", "TPSeperator", "GroupId", "PollFrequency", "MaxRecords"), names());
        assertEquals("10", value("PollFrequency"));
        show("Consume");
        assertEquals(List.of("Topic", "PGroup", "TPSeperator", "GroupId", "Strategy", "MaxRecords"), names());
        // Re-entrant mode, set after show, takes away the Strategy field once the fields are read
        // again.
        context.setContextObject("UIReEntrantMode", true);
        fields = page.getPageEditFields();
        assertEquals(List.of("Topic", "PGroup", "TPSeperator", "GroupId", "MaxRecords"), names());
        // The same operation under the ocistreaming plug-in id changes the page title wording.
        show("ocistreaming", "Consume", Broker.conn("NONE", 9092));
        assertEquals("Configure the stream operation", page.getPageTitle());
    }

    @Test
    public void pickingATopicListsItsPartitions() throws Exception {
        String topic = Broker.topic(3);
        show("Consume");
        // Picking a topic stores its name in the context. For Consume it also adds a Partition
        // field with one entry per partition, 0 to 2 for three partitions; ConsumeByOffset gets no
        // Partition field.
        change("Topic", topic);
        assertEquals(topic, context.getContextObject("Topic"));
        assertTrue(KafkaAdapterHost.find(fields, "Partition").toString().endsWith("[0, 1, 2]"));
        show("ConsumeByOffset");
        change("Topic", topic);
        assertNull(KafkaAdapterHost.find(fields, "Partition"));
    }

    @Test
    public void pickingAPartitionStoresIt() throws Exception {
        show("Produce");
        change("Topic", Broker.topic(2));
        change("Partition", "1");
        assertEquals("1", context.getContextObject("Partition"));
        // The --Default-- choice removes the stored partition instead of storing that label.
        change("Partition", "--Default--");
        assertNull(context.getContextObject("Partition"));
        // Another topic drops the partition stored for the first one.
        change("Partition", "1");
        change("Topic", Broker.topic(2));
        assertNull(context.getContextObject("Partition"));
    }

    @Test
    public void theStrategyIsRebuiltAndAResetComesFromTheSampleDialog() throws Exception {
        show("Consume");
        // Outside re-entrant mode, picking a strategy stores it as ConsumeStrategy and adds no
        // timestamp sample dialog field.
        change("Strategy", CONSUME_STRATEGIES[1]);
        assertEquals(CONSUME_STRATEGIES[1], context.getContextObject("ConsumeStrategy"));
        assertNull(KafkaAdapterHost.find(fields, "StrategyTimestampSampleDialogue"));

        // In re-entrant mode, picking CONSUME_STRATEGIES[2] rebuilds the Strategy choice so it
        // holds only the first strategy and the picked one.
        context.setContextObject("UIReEntrantMode", true);
        change("Strategy", CONSUME_STRATEGIES[2]);
        assertTrue(KafkaAdapterHost.find(fields, "Strategy").toString().endsWith(
            "[" + CONSUME_STRATEGIES[0] + ", " + CONSUME_STRATEGIES[2] + "]"));
        // The choice made in the sample field is only applied when Ok fires. Ok puts it into both
        // the Strategy field and the context.
        change("StrategyTimestampSample", CONSUME_STRATEGIES[3]);
        change("Ok", null);
        assertEquals(CONSUME_STRATEGIES[3], value("Strategy"));
        assertEquals(CONSUME_STRATEGIES[3], context.getContextObject("ConsumeStrategy"));
    }

    @Test
    public void payloadAndHeadersChoicesTurnTheirPagesOnAndOff() throws Exception {
        show("Produce");
        // Payload No disables the message structure page, and headers Yes enables the headers page
        // and stores that choice. The reverse settings flip both pages back, and the headers
        // choice is then removed from the context rather than stored as No.
        change("PayloadConfirmation", "No");
        change("HeadersConfirmation", "Yes");
        assertTrue(pages.get("MessageStructurePageId").isDisablePage());
        assertFalse(pages.get("HeadersPageId").isDisablePage());
        assertEquals("Yes", context.getContextObject("HeadersConfirmation"));
        change("PayloadConfirmation", "Yes");
        change("HeadersConfirmation", "No");
        assertFalse(pages.get("MessageStructurePageId").isDisablePage());
        assertTrue(pages.get("HeadersPageId").isDisablePage());
        assertNull(context.getContextObject("HeadersConfirmation"));

        // The choices are the localized labels.
        Locale locale = Locale.getDefault();
        // The page compares choices against localized labels, so under German the label Ja counts
        // as Yes. The default locale is restored in finally so later tests see the original one.
        Locale.setDefault(Locale.GERMAN);
        try {
            show("Produce");
            change("HeadersConfirmation", "Ja");
            assertFalse(pages.get("HeadersPageId").isDisablePage());
            // Saving stores the payload choice even though it was never changed, as its default
            // German label Ja.
            page.updateBackEndModel(pages, fields);
            assertEquals("Ja", context.getContextObject("PayloadConfirmation"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void advancedOptionsOpensItsChildPage() throws Exception {
        show("Produce");
        // The state asks the wizard to open a child page, and its id maps to a
        // KafkaAdvancedOptionsPage among the page's children.
        CloudAdapterPageState state = change("AdvancedOptions", null);
        assertTrue(state.isNavigateToChildPage());
        assertTrue(page.getChildrenEditPages().get(state.getChildPageId()) instanceof KafkaAdvancedOptionsPage);
    }

    @Test
    public void savingStoresTheChoices() throws Exception {
        show("Receive");
        change("GroupId", "g");
        change("PollFrequency", "30");
        // updateBackEndModel copies the fields into the context. For Receive it also stores
        // NumberOfJobs as 1, a value no field on the page sets.
        page.updateBackEndModel(pages, fields);
        assertEquals("g", context.getContextObject("GroupId"));
        assertEquals("30", context.getContextObject("PollFrequency"));
        assertEquals("1", context.getContextObject("NumberOfJobs"));

        show("Consume");
        context.setContextObject("UIReEntrantMode", true);
        change("Strategy", CONSUME_STRATEGIES[2]);
        change("StrategyTimestampSample", CONSUME_STRATEGIES[3]);
        change("Ok", null);
        // After Ok puts CONSUME_STRATEGIES[3] in the Strategy field, saving stores
        // CONSUME_STRATEGIES[1] as ConsumeStrategy.
        page.updateBackEndModel(pages, fields);
        assertEquals(CONSUME_STRATEGIES[1], context.getContextObject("ConsumeStrategy"));

        // Re-opened, with no Strategy field, the page keeps the saved strategy.
        show("Consume");
        // Set after show, because show replaces the context; the fields are then read again
        // without a Strategy field.
        context.setContextObject("ConsumeStrategy", CONSUME_STRATEGIES[1]);
        context.setContextObject("UIReEntrantMode", true);
        fields = page.getPageEditFields();
        page.updateBackEndModel(pages, fields);
        assertEquals(CONSUME_STRATEGIES[1], context.getContextObject("ConsumeStrategy"));
    }

    @Test
    public void aTopicIsNeededAndMaxRecordsAndPollFrequencyMustBeDigits() throws Exception {
        show("Receive");
        // A new Receive page has exactly one error, the missing topic. MaxRecords takes only
        // digits, so 12 passes and 12a fails. An empty MaxRecords passes, so the last error comes
        // from PollFrequency 1 0, whose space is not a digit.
        assertEquals(1, page.validatePage(pages, fields).size());
        change("Topic", Broker.topic(1));
        change("MaxRecords", "12");
        assertTrue(page.validatePage(pages, fields).isEmpty());
        change("MaxRecords", "12a");
        assertEquals(1, page.validatePage(pages, fields).size());
        change("MaxRecords", "");
        change("PollFrequency", "1 0");
        assertEquals(1, page.validatePage(pages, fields).size());
    }

    @Test
    public void failuresComeBackAsPageErrors() throws Exception {
        show("Produce");
        // The test relies on the context handing out the map it uses, so the URL changes below
        // reach the next call.
        Map<String, String> conn = context.getConnectionProperties();
        // A URL with no port stops the admin client from being built. The page reports this as
        // error code 002, with the Kafka exception's message as the last line.
        conn.put("connectionUrl", "127.0.0.1");
        CloudAdapterException e = assertThrows(CloudAdapterException.class, () -> change("Topic", "any"));
        assertEquals("002", e.getErrorDetail().getErrorCode());
        assertTrue(e.getMessage().endsWith("\nFailed to create new KafkaAdminClient"));

        // Nothing answers on port 1 here. Under ocistreaming the page fails while it is being
        // built, with code 001 and a stream pool timeout hint.
        conn.put("connectionUrl", "127.0.0.1:1");
        e = assertThrows(CloudAdapterException.class, () -> show("ocistreaming", "Produce", conn));
        assertEquals("001", e.getErrorDetail().getErrorCode());
        assertTrue(e.getMessage().endsWith("The stream pool did not answer in time: check the bootstrap server, the network and the credentials."));
    }
}
