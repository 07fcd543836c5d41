/*
 * Builds Kafka client settings for an admin, producer or consumer role, then gives each thread its
 * own lazily created KafkaConnection for topic queries, transactions, publishing and consuming.
 * The settings come from connection properties, operation properties and plugin-level properties.
 * Callers set the two logging services, call initializeConfig once, and only then acquire
 * connections, because acquireConnection copies the merged configParameters and the future waits
 * use the fetchTimeOut set there. The admin query methods acquire a connection, run one request,
 * then release it and clean the store directory in finally. Messaging and transaction methods
 * instead expect a connection already acquired on the calling thread.
 */
package oracle.cloud.connector.kafka.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.cloud.adapter.api.util.NetworkUtil;
import oracle.cloud.adapter.kafka.common.util.ConnectionType;
import oracle.cloud.adapter.kafka.common.util.KafkaAdapterConstants;
import oracle.cloud.adapter.kafka.common.util.KafkaAdapterUtil;
import oracle.cloud.adapter.kafka.common.util.KafkaPropertiesReader;
import oracle.cloud.adapter.kafka.common.util.KafkaSecurityPolicy;
import oracle.cloud.adapter.kafka.common.util.MessageType;
import oracle.cloud.adapter.wsdl.localizer.UrlFactory;
import oracle.cloud.connector.api.CloudAdapterLoggingService;
import oracle.cloud.connector.kafka.common.consume.AssignmentStrategy;
import oracle.cloud.connector.kafka.common.ssl.CustomSslEngineFactory;
import oracle.tip.adapter.api.CredentialStoreFrameworkWrapper;
import oracle.tip.adapter.fw.security.CredentialStoreFrameworkWrapperImpl;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Filter;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Message;
import oracle.tip.tools.adapters.cloud.kafka.common.model.Topic;
import oracle.tip.tools.ide.adapters.cloud.api.service.LoggerService;

import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.DescribeConfigsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.TopicPartitionInfo;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.TimeoutException;

/**
 * 
 * KafkaConnectionHandler to manage a Kafka connection per thread.
 *
 */
public class KafkaConnectionHandler {

    /**
     * Used as a directory name under the agent plugin folders and passed to the cache location
     * helpers.
     */
    private String connectionId;
    /**
     * Key passed to KafkaPropertiesReader for every tunable value, and a path segment of the agent
     * store directories.
     */
    private String pluginId;

    /**
     * Raw map read by string keys such as connectionUrl, securityPolicy, agent, csfMap and csfkey;
     * most values are cast to String, so a non-String value there fails with ClassCastException.
     */
    private Map connectionProperties;
    /**
     * Per-operation overrides read by getProducerConfig and getConsumerConfig: ClientId, GroupId,
     * MaxRecords and ConsumeStrategy. It must be non-null for those two roles because it is
     * dereferenced without a check.
     */
    private Map operationProperties;

    /**
     * Picks which config builder initializeConfig runs and which client KafkaConnection creates.
     */
    private ConnectionType connectionType;
    /**
     * Set once cleanStore deletes a directory and never reset to false afterwards.
     */
    private boolean storeCleaned = Boolean.FALSE;
    /**
     * Cached store directory shared by getUnZipDir and getRuntimeUnZipDir; whichever computes it
     * first fixes the path until cleanStore sets it back to null.
     */
    private String unzipDirLoc = null;
    /**
     * Operation name compared in getConsumerConfig; null skips the operation switch there.
     */
    private String operation;

    /**
     * Milliseconds to wait on admin futures, also passed to publish. It stays null until
     * initializeConfig parses it, and unboxing null in the future waits would throw
     * NullPointerException.
     */
    Long fetchTimeOut = null;

    /**
     * Used by initializeConfig for the ADMIN branch and by every catch block in this class, so it
     * must be set before initializeConfig runs, even for producer or consumer roles.
     */
    private LoggerService loggerService;
    /**
     * Runtime logger used by initializeConfig for the producer and consumer roles and by
     * produceMessages and consumeMessages.
     */
    private CloudAdapterLoggingService cloudAdapterLoggingService;

    /**
     * Merged client settings. initializeConfig adds to it with putAll, so a second call overlays
     * the first, and each acquisition works on a copy.
     */
    private Map<String, Object> configParameters;

    /**
     * Holds one connection per thread for this handler, so threads sharing the handler never share
     * a Kafka client; releaseConnection must run on the same thread that acquired the connection.
     */
    private ThreadLocal<KafkaConnection> connectionContext;
    /**
     * Selects the serializer or deserializer pair; a type other than STRING or BYTE leaves them
     * unset.
     */
    private MessageType messageType;
    /**
     * Generated once in the constructor, so every connection this handler builds, on any thread,
     * gets the same client.id unless the ClientId operation property overrides it for a producer
     * or consumer.
     */
    private String clientId = null;

    /**
     * Only stores the arguments and creates empty state; no configuration is built and no
     * connection is opened until initializeConfig and acquireConnection run.
     */
    public KafkaConnectionHandler(ConnectionType connectionType,
                                  MessageType messageType,
                                  String pluginId,
                                  String connectionId,
                                  String operation,
                                  Map connectionProperties,
                                  Map operationProperties) {
        this.operation = operation;
        this.connectionType = connectionType;
        this.messageType = messageType;
        this.connectionId = connectionId;
        this.pluginId = pluginId;
        this.connectionProperties = connectionProperties;
        this.operationProperties = operationProperties;

        this.connectionContext = new ThreadLocal<KafkaConnection>();
        this.configParameters = new HashMap<>();

        this.clientId = generateClientId();
    }

    /**
     * Initialize Configuration initially 
     * @throws Exception
     */
    public void initializeConfig() throws Exception {
        // Builds into a local map first so that a failing builder leaves configParameters
        // untouched; the exception is logged and rethrown, and fetchTimeOut then stays unset
        // because the parse below is skipped.
        Map<String, Object> configParameters = new HashMap<>();

        switch (connectionType) {
        case ADMIN:
            loggerService.logInfo("[KafkaConnectionHandler] : initializeConfig() : Initializing Admin config");
            try {
                configParameters.putAll(getAdminClientConfig());
            } catch (Exception e) {
                loggerService.logSevere("[KafkaConnectionHandler] : initializeConfig() : Error Initializing Admin config - " +
                                        e.getMessage());
                throw e;
            }
            break;
        case PRODUCER:
            cloudAdapterLoggingService.logInfo("Initializing Runtime Producer config");
            try {
                configParameters.putAll(getProducerConfig());
            } catch (Exception e) {
                loggerService.logSevere("[KafkaConnectionHandler] : initializeConfig() : Error Initializing Producer config - " +
                                        e.getMessage());
                throw e;
            }
            break;
        case CONSUMER:
            cloudAdapterLoggingService.logInfo("Initializing Runtime Consumer config");
            try {
                configParameters.putAll(getConsumerConfig());
            } catch (Exception e) {
                loggerService.logSevere("[KafkaConnectionHandler] : initializeConfig() : Error Initializing Consumer config - " +
                                        e.getMessage());
                throw e;
            }
            break;
        // Any other connection type adds no client settings but still gets fetchTimeOut below.
        default:
            break;
        }

        this.configParameters.putAll(configParameters);
        // Parsed on each call; a value that is not a whole number makes Long.parseLong throw
        // NumberFormatException after configParameters has already been merged.
        this.fetchTimeOut =
                Long.parseLong(KafkaPropertiesReader.getProperty(pluginId,
                                                                 "future.timeout.ms"));
    }

    /**
     * Acquire a KafkaConnection to use with Kafka Kernal Client Clients.
     * Lazily Loaded
     */
    public void acquireConnection(Map<String, Object> additionalConfigParameters) {

        // A connection already present on this thread is reused as it is, so
        // additionalConfigParameters are ignored until releaseConnection clears it.
        if (null != getConnection())
            return;

        // Works on a copy so the per-call extras never leak into configParameters. On a key clash
        // the extra value wins, e.g. a base max.poll.records of 500 with an extra of 10 yields 10.
        Map<String, Object> config = new HashMap<>(this.configParameters);

        if (null != additionalConfigParameters)
            config.putAll(additionalConfigParameters);

        KafkaConnection mConnection =
            new KafkaConnection(connectionType, messageType, config);
        // The connection is stored only after initialize returns, so a failed initialize leaves
        // the thread with no connection and the next call tries again.
        mConnection.initialize();
        setConnection(mConnection);
    }

    /**
     * Acquire a KafkaConnection to use with Kafka Kernal Client Clients.
     * Lazily Loaded
     */
    public void acquireConnection() {
    	
        // Same as the overload with extras, minus the extras; exceptions propagate unchanged to
        // the caller.
        try {

            if (null != getConnection())
                return;

            Map<String, Object> config = new HashMap<>(this.configParameters);

            KafkaConnection mConnection =
                new KafkaConnection(connectionType, messageType, config);
            mConnection.initialize();
            setConnection(mConnection);

        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Closes and removes the connection of the current thread
     */
    public void releaseConnection() {
        // Closes before removing so the closed client is not left reachable from this thread; with
        // no connection on the thread it does nothing.
        KafkaConnection connection = getConnection();
        if (null != connection) {
            getConnection().close();
            removeConnection();
        }
    }

    public void setCloudAdapterLoggingService(CloudAdapterLoggingService cloudAdapterLoggingService) {
        this.cloudAdapterLoggingService = cloudAdapterLoggingService;
    }

    /**
     * Test Connection to Kafka Brokers
     * @return
     * @throws Exception
     */
    public boolean testConnection() throws Exception {

        // Succeeds only if the broker returns topic names within fetchTimeOut; the names
        // themselves are discarded.
        this.loggerService.logInfo("[KafkaConnectionHandler] : testConnection() : Performing Connection Test");

        try {

            this.acquireConnection();
            ListTopicsResult topicsResult =
                getConnection().getAdminClient().listTopics();
            // The wait is what proves the brokers answer, since listTopics only returns futures
            // for a request that runs in the background.
            topicsResult.names().get(fetchTimeOut, TimeUnit.MILLISECONDS);

            this.loggerService.logInfo("[KafkaConnectionHandler] : testConnection() : Connection Test success !!! ");

            return Boolean.TRUE;
            
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            this.loggerService.logSevere("[KafkaConnectionHandler] : testConnection() : Error while connecting : " +
                                         e.getMessage());
            throw e;
        } finally {
            // Runs on success and failure alike so each test leaves no open client or store
            // directory behind; cleanup errors are only logged so they cannot replace the original
            // result or exception.
            this.releaseConnection();
            try {
                cleanStore();
            } catch (Exception e) {
                loggerService.logWarning("[KafkaConnectionHandler] : testConnection() : Error while cleanStore " +
                                         e.getMessage());
            }
        }
    }

    /**
     * Fetch Topics from the Kafka Broker
     * @return
     * @throws Exception
     */
    public List<String> fetchTopics() throws Exception {
        // Returns every topic name the admin client lists, in the set's iteration order.
        this.loggerService.logInfo("[KafkaConnectionHandler] : fetchTopics() : Fetching Topics");

        try {

            this.acquireConnection();
            ListTopicsResult topicsResult =
                getConnection().getAdminClient().listTopics();

            KafkaFuture<Set<String>> future = topicsResult.names();
            Set<String> resultSet =
                future.get(fetchTimeOut, TimeUnit.MILLISECONDS);

            // Starts empty so a null name set yields an empty list rather than null.
            List<String> topics = new ArrayList<>(0);

            if (null != resultSet)
                for (String result : resultSet)
                    topics.add(result);

            this.loggerService.logInfo("[KafkaConnectionHandler] : fetchTopics() : Received Topics - SIZE - " +
                                       (null != topics ? topics.size() :
                                        "-- NO DATA --"));

            return topics;
            
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            this.loggerService.logSevere("[KafkaConnectionHandler] : fetchTopics() : Error while fetching Topics : " +
                                         e.getMessage());
            throw e;
        } finally {
            // Because acquireConnection reuses an existing connection, a connection the caller
            // acquired earlier on this thread is the one used and is closed here too.
            this.releaseConnection();
            try {
                cleanStore();
            } catch (Exception e) {
                loggerService.logWarning("[KafkaConnectionHandler] : fetchTopics() : Error while cleanStore " +
                                         e.getMessage());
            }
        }
    }

    /**
     * Fetch the partition numbers of a topic
     * @param topic
     * @return
     * @throws Exception
     */
    public List<Integer> fetchPartitions(String topic) throws Exception {
        // Describes only the given topic and returns its partition numbers in the order the
        // description lists them, e.g. a topic with three partitions gives [0, 1, 2].
        this.loggerService.logInfo("[KafkaConnectionHandler] : fetchPartitions() : Fetching Partitions -- ");

        try {

            this.acquireConnection();
            DescribeTopicsResult topicsResult =
                getConnection().getAdminClient().describeTopics(Arrays.asList(topic));

            Map<String, KafkaFuture<TopicDescription>> values = topicsResult.values();
            // Keyed by the requested name, so the lookup matches the single topic passed to
            // describeTopics.
            KafkaFuture<TopicDescription> topicDescription = values.get(topic);

            // A topic the broker does not know surfaces as an ExecutionException from this wait,
            // which is logged and rethrown.
            List<TopicPartitionInfo> partitionsInfoList =
                topicDescription.get(fetchTimeOut,
                                     TimeUnit.MILLISECONDS).partitions();

            List<Integer> partitions = new ArrayList<>(0);
            for (TopicPartitionInfo info : partitionsInfoList)
                partitions.add(info.partition());

            this.loggerService.logInfo("[KafkaConnectionHandler] : fetchPartitions() : Received Partitions - SIZE - " +
                                       (null != partitions ? partitions.size() :
                                        "-- NO DATA --"));

            return partitions;

        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            this.loggerService.logSevere("[KafkaConnectionHandler] : fetchPartitions() : Error while fetching Partitions : " +
                                         e.getMessage());
            throw e;
        } finally {
            this.releaseConnection();
            try {
                cleanStore();
            } catch (Exception e) {
                loggerService.logWarning("[KafkaConnectionHandler] : fetchPartitions() : Error while cleanStore " +
                                         e.getMessage());
            }
        }
    }

    /**
     * Fetch the non-sensitive configuration of a topic
     * @param topic
     * @return
     * @throws Exception
     */
    public Map<String, String> fetchConfigurations(String topic) throws Exception {
        // Returns only entries the broker marks as not sensitive, e.g. retention.ms is kept while
        // a sensitive entry is dropped.
        this.loggerService.logInfo("[KafkaConnectionHandler] : fetchConfigurations() : Fetching topic configurations -- ");

        try {

            this.acquireConnection();
            
            List<ConfigResource> resources = new ArrayList<>(1);
            // Wrapped in a list because describeConfigs takes a collection; the same instance is
            // reused as the lookup key below.
            resources.add(new ConfigResource(ConfigResource.Type.TOPIC, topic));
            
            DescribeConfigsResult result =
                getConnection().getAdminClient().describeConfigs(resources);

            Map<ConfigResource, Config> configMap =
                result.all().get(fetchTimeOut, TimeUnit.MILLISECONDS);

            // ConfigResource equality is by type and name, so this finds the entry for the one
            // topic requested.
            Config config = configMap.get(resources.get(0));

            Map<String, String> map = new HashMap<>(0);

            for (ConfigEntry configEntry : config.entries())
                if (configEntry.isSensitive() == Boolean.FALSE)
                    map.put(configEntry.name(), configEntry.value());

            this.loggerService.logInfo("[KafkaConnectionHandler] : fetchConfigurations() : Received topic configurations - SIZE - " +
                                       (null != map ? map.size() :
                                        "-- NO DATA --"));
            return map;
            
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            this.loggerService.logSevere("[KafkaConnectionHandler] : fetchConfigurations() : Error while fetching topic configurations : " +
                                         e.getMessage());
            throw e;
        } finally {
            this.releaseConnection();
            try {
                cleanStore();
            } catch (Exception e) {
                loggerService.logWarning("[KafkaConnectionHandler] : fetchConfigurations() : Error while cleanStore " +
                                         e.getMessage());
            }
        }
    }
    
    
    /**
     * Initializes and begins a transaction in Producer
     */
    public void initializeTransaction() {
    	
    	// Needs a connection already acquired on this thread; when its messaging client has no
    	// producer, nothing happens and no transaction is opened.
    	KafkaProducer producer = this.getConnection().getMessagingClient().getProducer();
    	if(null != producer) {
        	// The producer is registered on the first call of its connection only, as Kafka takes
        	// initTransactions once per producer; every call opens a new transaction.
        	this.getConnection().getMessagingClient().initTransactions();
        	producer.beginTransaction(); 
    	}
    }
   
    /**
     * Commits the transaction in Producer
     */
    public void commitTransaction() {
    	// Commits the transaction begun by initializeTransaction on this thread's producer;
    	// without a producer it does nothing.
    	KafkaProducer producer = this.getConnection().getMessagingClient().getProducer();
    	if(null != producer) {
    		producer.commitTransaction();
    	}
    }
    
    /**
     * Aborts the transaction in Producer
     */
    public void abortTransaction() {
    	// Discards the records sent since beginTransaction so read_committed consumers never see
    	// them; without a producer it does nothing.
    	KafkaProducer producer = this.getConnection().getMessagingClient().getProducer();
    	if(null != producer)
    		producer.abortTransaction();
    }
    
    /**
     * Commit Synchronously in Consumer
     */
    public void commitSync() {
    	// Commits the offsets returned by the last poll on this thread's consumer, blocking until
    	// the broker answers; without a consumer it does nothing.
    	KafkaConsumer consumer = this.getConnection().getMessagingClient().getConsumer();
    	if(null != consumer)
    		consumer.commitSync();
    }

    /**
     * Publish a list of messages to Kafka
     * @param topic
     * @param messages
     * @throws Exception
     */
    public <K, V> void produceMessages(String topic,
                                       List<Message<K, V>> messages) throws Exception {

        // Uses the thread's existing connection without acquiring one, so acquireConnection must
        // already have run on this thread; fetchTimeOut is passed through as the publish wait.
        this.cloudAdapterLoggingService.logInfo("[KafkaConnectionHandler] : produceMessages() : Publishing messages");
        this.getConnection().getMessagingClient().publish(topic, messages, fetchTimeOut);
        this.cloudAdapterLoggingService.logInfo("[KafkaConnectionHandler] : produceMessages() : Publishing messages completed");
    }

    /**
     * Consume a list of messages from Kafka
     * @param topics
     * @param filter
     * @param strategy
     * @return
     * @throws Exception
     */
    public <K ,V> List<Message<K, V>> consumeMessages(List<Topic> topics,
    		Filter filter, AssignmentStrategy strategy) throws Exception {

        // Like produceMessages, relies on a connection already acquired on this thread; the filter
        // and strategy are passed through unchanged.
        this.cloudAdapterLoggingService.logInfo("[KafkaConnectionHandler] : consumeMessages() : Consuming messages");
        List<Message<K, V>> messages =
            this.getConnection().getMessagingClient().consume(topics, filter, strategy);
        this.cloudAdapterLoggingService.logInfo("[KafkaConnectionHandler] : consumeMessages() : Consuming messages completed");

        return messages;
    }

    /**
     * Initialize AdminClient configuration property from connectionProperties
     * @throws Exception
     */
    private Map<String, Object> getAdminClientConfig() throws Exception {

        // Bootstrap servers and credentials come from connection properties and the request
        // timeout from plugin properties; client.id is always the generated one, with no override.
        Map<String, Object> configParameters = new HashMap<>();

        String bootstrapServer =
            (String)this.connectionProperties.get("connectionUrl");

        configParameters.put("bootstrap.servers",
                             bootstrapServer);
        configParameters.put("request.timeout.ms",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "admin.request.timeout.ms"));
        configParameters.put("client.id", clientId);

        String securityPolicy =
            (String)this.connectionProperties.get("securityPolicy");

        KafkaSecurityPolicy kafkaSecurityPolicy =
            getSecurityPolicy(securityPolicy);

        // With policy NONE the admin client gets no security.protocol, so Kafka's own default
        // applies.
        if (KafkaSecurityPolicy.NONE.equals(kafkaSecurityPolicy))
            return configParameters;

        // Credentials are read straight from connection properties here, whereas the producer and
        // consumer read them from the credential store.
        String saslUserName =
            (String)this.connectionProperties.get("username");

        String saslPassword =
            (String)this.connectionProperties.get("password");

        String trustStorePassword =
            (String)this.connectionProperties.get("TRUSTSTOREPASSWORD");

        String keyStorePassword =
            (String)this.connectionProperties.get("KEYSTOREPASSWORD");

        String keyPassword =
            (String)this.connectionProperties.get("KEYPASSWORD");

        // Decoded from the TRUSTSTOREcontent and KEYSTOREcontent properties; either may be null,
        // in which case configureStore skips it.
        byte[] trustStoreBytes =
            this.getStoreBytes("TRUSTSTORE");
        byte[] keyStoreBytes =
            this.getStoreBytes("KEYSTORE");

        configParameters.put("security.protocol",
                             kafkaSecurityPolicy.getSecurityPolicyValue());

        // SASL over SSL needs both the stores and the JAAS login, while TLS and mutual TLS use
        // only the stores and take identical settings.
        switch (kafkaSecurityPolicy) {

        case SASLPLAIN:
            configParameters.putAll(configureSASLPlain(saslUserName,
                                                       saslPassword));
            break;

        case SASLPLAIN_OVER_SSL_OSS:
        case SASLPLAIN_OVER_SSL:
            configParameters.putAll(configureStore(keyStoreBytes,
                                                   keyStorePassword,
                                                   trustStoreBytes,
                                                   trustStorePassword,
                                                   keyPassword));
            configParameters.putAll(configureSASLPlain(saslUserName,
                                                       saslPassword));
            break;

        case TLS:
        case MUTUAL_TLS:
            configParameters.putAll(configureStore(keyStoreBytes,
                                                   keyStorePassword,
                                                   trustStoreBytes,
                                                   trustStorePassword,
                                                   keyPassword));
            break;

        default:
            break;
        }

        return configParameters;
    }

    /**
     * Initialize ProducerClient configuration property from connectionProperties
     * @throws Exception
     */
    private Map<String, Object> getProducerConfig() throws Exception {

        // Plugin property values are put as KafkaPropertiesReader returns them and Kafka parses
        // them, e.g. a linger.ms of "5" becomes 5 milliseconds.
        Map<String, Object> configParameters = new HashMap<>();

        String bootstrapServer =
            (String)this.connectionProperties.get("connectionUrl");

        configParameters.put("bootstrap.servers",
                             bootstrapServer);
        configParameters.put("client.id", this.clientId);

        configParameters.put("request.timeout.ms",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "producer.request.timeout.ms"));

        configParameters.put("batch.size",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "batch.size"));

        configParameters.put("max.request.size",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "max.request.size"));

        configParameters.put("linger.ms",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "linger.ms"));

        configParameters.put("compression.type",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "compression.type"));

        configParameters.put("acks",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "acks"));

        configParameters.put("retries",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "retries"));

        // An operation-level ClientId replaces the generated client.id put earlier in this map.
        String clientId =
            (String)this.operationProperties.get("ClientId");

        if (null != clientId)
            configParameters.put("client.id",
                                 clientId);

        // STRING maps keys and values to strings and BYTE maps them to byte arrays; the classes
        // are named by string so Kafka loads them itself.
        switch (this.messageType) {

        case STRING:
            configParameters.put("key.serializer",
                                 "org.apache.kafka.common.serialization.StringSerializer");
            configParameters.put("value.serializer",
                                 "org.apache.kafka.common.serialization.StringSerializer");
            break;

        case BYTE:
            configParameters.put("key.serializer",
                                 "org.apache.kafka.common.serialization.ByteArraySerializer");
            configParameters.put("value.serializer",
                                 "org.apache.kafka.common.serialization.ByteArraySerializer");
            break;

        default:
            break;
        }
        
        // Added last, so its security keys win over any same-named keys above.
        configParameters.putAll(getRuntimeAuthConfig());
        return configParameters;
    }

    /**
     * Initialize ConsumerClient configuration property from connectionProperties
     * @throws Exception
     */
    private Map<String, Object> getConsumerConfig() throws Exception {

        Map<String, Object> configParameters = new HashMap<>();

        String bootstrapServer =
            (String)this.connectionProperties.get("connectionUrl");

        configParameters.put("bootstrap.servers",
                             bootstrapServer);
        // Starts as the generated id and is replaced below when the operation supplies a ClientId.
        configParameters.put("client.id", this.clientId);

        configParameters.put("request.timeout.ms",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "consumer.request.timeout.ms"));

        configParameters.put("fetch.max.bytes",
                             KafkaPropertiesReader.getProperty(pluginId,
                                                               "fetch.max.bytes"));

        String consumeStrategy =
            (String)this.operationProperties.get("ConsumeStrategy");

        // Consume and Receive follow the configured auto commit and isolation level and pick the
        // reset point from the strategy: CONSUME_STRATEGIES[1] gives earliest, and anything else,
        // including null, gives latest. ConsumeByOffset turns auto commit off and sets reset to
        // none, so a partition with no committed offset raises an error instead of jumping.
        if (null != this.operation)
            switch (this.operation) {
            case "Consume":
            case "Receive":
                configParameters.put("enable.auto.commit",
                                     KafkaPropertiesReader.getProperty(pluginId,
                                                                       "enable.auto.commit"));

                configParameters.put("isolation.level",
                                     KafkaPropertiesReader.getProperty(pluginId,
                                                                       "isolation.level"));
                if(KafkaAdapterConstants.CONSUME_STRATEGIES[1].equals(consumeStrategy)) {
                    configParameters.put("auto.offset.reset",
                                         "earliest");
                } else {
                    configParameters.put("auto.offset.reset",
                            "latest");
                }
                break;
            case "ConsumeByOffset":
                configParameters.put("enable.auto.commit",
                                     "false");
                configParameters.put("auto.offset.reset",
                                     "none");
                break;
            default:
                break;
            }
        // Any other operation takes its reset from the strategy too; the one set above stays.
        if(KafkaAdapterConstants.CONSUME_STRATEGIES[1].equals(consumeStrategy)) {
            configParameters.putIfAbsent("auto.offset.reset",
                                 "earliest");
        } else {
            configParameters.putIfAbsent("auto.offset.reset",
                    "latest");
        }

        String groupId =
            (String)this.operationProperties.get("GroupId");

        // group.id is set only when the operation supplies a GroupId.
        if (null != groupId)
            configParameters.put("group.id", groupId);

        String clientId =
            (String)this.operationProperties.get("ClientId");

        if (null != clientId)
            configParameters.put("client.id", clientId);

        // MaxRecords is converted with Integer.valueOf, so "50" caps each poll at 50 records,
        // while a non-numeric value throws NumberFormatException.
        String maxPollRecords =
            (String)this.operationProperties.get("MaxRecords");

        if (null != maxPollRecords)
            configParameters.put("max.poll.records",
                                 Integer.valueOf(maxPollRecords));

        // Same type mapping as the producer, using the matching deserializers.
        switch (this.messageType) {

        case STRING:
            configParameters.put("key.deserializer",
                                 "org.apache.kafka.common.serialization.StringDeserializer");

            configParameters.put("value.deserializer",
                                 "org.apache.kafka.common.serialization.StringDeserializer");
            break;

        case BYTE:
            configParameters.put("key.deserializer",
                                 "org.apache.kafka.common.serialization.ByteArrayDeserializer");

            configParameters.put("value.deserializer",
                                 "org.apache.kafka.common.serialization.ByteArrayDeserializer");
            break;

        default:
            break;
        }
        
        // Added last, so its security keys win over any same-named keys above.
        configParameters.putAll(getRuntimeAuthConfig());
        return configParameters;
    }

    /**
     * Setup Producer and Consumer Configuration property with Authentication configurations.
     * @return
     * @throws Exception
     */
    private Map<String, Object> getRuntimeAuthConfig() throws Exception {
    	
    	// Returns an empty map for NONE before touching the credential store, so unsecured
    	// connections need no csfMap or csfkey.
    	Map<String, Object> configParameters = new HashMap<>();

        String securityPolicy =
            (String)this.connectionProperties.get("securityPolicy");
        
        KafkaSecurityPolicy kafkaSecurityPolicy =
            getSecurityPolicy(securityPolicy);
        
        if (KafkaSecurityPolicy.NONE.equals(kafkaSecurityPolicy))
            return configParameters;
        
        configParameters.put("security.protocol",
        		kafkaSecurityPolicy.getSecurityPolicyValue());
        
        // Looks up the credential map named by the csfMap and csfkey connection properties; every
        // secret here, including the stores, comes from it.
        CredentialStoreFrameworkWrapper csfWrapper = new CredentialStoreFrameworkWrapperImpl();
    	Map  map = csfWrapper.getCSFCredentials((String)this.connectionProperties.get("csfMap"),
    			(String)this.connectionProperties.get("csfkey"));
    	
    	String username = (String) map.get("username");
    	String password = (String) map.get("password");
    	
    	Object trustStore = map.get("TRUSTSTORE");
    	Object keyStore = map.get("KEYSTORE");
    	
    	String trustStorePassword = (String) map.get("TRUSTSTOREPASSWORD");
    	String keyStorePassword = (String) map.get("KEYSTOREPASSWORD");
    	String keyPassword = (String) map.get("KEYPASSWORD");

        // The stores are Base64 text in the credential map and are decoded to raw bytes for
        // configureStore.
        byte[] trustStoreBytes =
            this.getRuntimeStoreBytes(trustStore);
        byte[] keyStoreBytes =
            this.getRuntimeStoreBytes(keyStore);

        // Same branch layout as the admin builder, fed from the credential map instead of
        // connection properties.
        switch (kafkaSecurityPolicy) {

        case SASLPLAIN:
            configParameters.putAll(configureSASLPlain(username,
                                                       password));
            break;

        case SASLPLAIN_OVER_SSL_OSS:
        case SASLPLAIN_OVER_SSL:
            configParameters.putAll(configureStore(keyStoreBytes,
                                                   keyStorePassword,
                                                   trustStoreBytes,
                                                   trustStorePassword,
                                                   keyPassword));
            configParameters.putAll(configureSASLPlain(username,
                                                       password));
            break;

        case TLS:
        case MUTUAL_TLS:
            configParameters.putAll(configureStore(keyStoreBytes,
                                                   keyStorePassword,
                                                   trustStoreBytes,
                                                   trustStorePassword,
                                                   keyPassword));
            break;

        default:
            break;
        }
        return configParameters;
    }
    /**
     * Get JaasConfig
     * @param saslUserName
     * @param saslPassword
     * @return
     */
    private Map<String, Object> configureSASLPlain(String saslUserName,
                                                   String saslPassword) {

        // Builds the PLAIN login line with each value escaped and quoted, e.g. user a"b is written
        // as username="a\"b". A null value reaches String.format, which writes it as the text
        // null.
        Map<String, Object> configProperties = new HashMap<>();

        String jaasTemplatePlainLoginModule =
            "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";";
        String jaasCfg =
            String.format(jaasTemplatePlainLoginModule, escapeJaasValue(saslUserName),
                          escapeJaasValue(saslPassword));

        configProperties.put("sasl.mechanism", "PLAIN");
        configProperties.put("sasl.jaas.config", jaasCfg);

        return configProperties;
    }

    /**
     * Escapes backslashes and quotes so a value stays inside its quoted JAAS option
     * @param value
     * @return
     */
    private String escapeJaasValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: x"y\z first becomes x"y\\z and then x\"y\\z.
        if (null == value)
            return null;
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Builds the SSL configuration from in-memory key and trust stores
     * @param keyStoreBytes
     * @param keyStorePassword
     * @param trustStoreBytes
     * @param trustStorePassword
     * @param keyPassword
     * @return
     */
    private Map<String, Object> configureStore(byte[] keyStoreBytes,
                                               String keyStorePassword,
                                               byte[] trustStoreBytes,
                                               String trustStorePassword,
                                               String keyPassword) {

        // Always names CustomSslEngineFactory as the engine factory and passes store bytes under
        // the content keys. A store's password is set only together with that store, while the key
        // password is set whenever it is given.
        Map<String, Object> configProperties = new HashMap<>();

        configProperties.put("ssl.engine.factory.class",
	                             CustomSslEngineFactory.class);

        // A missing key store leaves out its password too, e.g. TLS with only a trust store yields
        // just the truststore content and password.
        if (null != keyStoreBytes) {
            configProperties.put("ssl.keystore.content",
            		keyStoreBytes);
            if(null != keyStorePassword) {
            	configProperties.put("ssl.keystore.password",
            			keyStorePassword);
            }
        }

        if (null != trustStoreBytes) {
            configProperties.put("ssl.truststore.content", trustStoreBytes);
            if(null != trustStorePassword) {
            	configProperties.put("ssl.truststore.password", trustStorePassword);
            }
                       
        }

        if (null != keyPassword)
            configProperties.put("ssl.key.password", keyPassword);

        return configProperties;
    }
    
    /**
     * Returns the cached directory when one is set. Otherwise agent setups get a directory under
     * the JVM temp dir, named by connectionId, or by a random UUID when connectionId is null or
     * empty; other setups use the cache location for connectionId.
     */
    private String getUnZipDir() throws Exception {
    	
    	if (null != this.unzipDirLoc && !("".equals(this.unzipDirLoc)))
            return unzipDirLoc;
    	
    	if(isAgentAware()) {
    		
    		// E.g. temp dir /tmp, plugin p1 and connection c1 give /tmp/plugins/p1/c1.
    		this.unzipDirLoc =
    			System.getProperty("java.io.tmpdir") + File.separator + "plugins" +
                File.separator + pluginId + File.separator +
                (null != connectionId && !("".equals(connectionId)) ? connectionId : UUID.randomUUID().toString());
    		
    		KafkaAdapterUtil.createDir(unzipDirLoc);
    		
    	} else {
    		unzipDirLoc = KafkaAdapterUtil.getCacheLocation(connectionId);
		}
    	
    	return unzipDirLoc;
    	
    }

    /**
     * Get a dir to download the SSL Cerificate to
     * @return
     * @throws Exception
     */
    private String getRuntimeUnZipDir() throws Exception {

        // Like getUnZipDir but rooted at the cloud.cpi.agent.home directory for agent setups and
        // at the runtime cache location otherwise; both share unzipDirLoc, so the first to run
        // decides the path.
        if (null != this.unzipDirLoc && !("".equals(this.unzipDirLoc)))
            return unzipDirLoc;
        
        if(isAgentAware()) {
        	String agentHome = System.getProperty("cloud.cpi.agent.home");
	        this.unzipDirLoc =
	                agentHome + File.separator + "plugins" + File.separator +
	                pluginId + File.separator + connectionId ;
	
	        KafkaAdapterUtil.createDir(this.unzipDirLoc);
	    }else {
	    	unzipDirLoc = KafkaAdapterUtil.getRuntimeCacheLocation(connectionId);
	    }

        return unzipDirLoc;
    }
    
    /**
     * True when the agent connection property is non-empty or the cloud.cpi.agent.home system
     * property is set; either one alone is enough.
     */
    private boolean isAgentAware() {
    	
    	if(null != this.connectionProperties ) {
    		String agentGroup = (String) this.connectionProperties.get("agent");
        	if(null != agentGroup && !("".equals(agentGroup) )) {
        		return true;
        	}
    	}
    	
    	if(null != System.getProperty("cloud.cpi.agent.home")) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Writes a store from the connection properties to the unzip dir
     * @param propertyName
     * @param fileName
     * @return
     * @throws Exception
     */
    private String initializeStore(String propertyName, String fileName) throws Exception {
        // Agent setups decode the Base64 text in propertyName plus content, while others download
        // from the URL held in propertyName. The stream is written to fileName under getUnZipDir
        // and that path is returned, or null when there is no data or fileName is null.
        InputStream targetStream = null;
        
         if(isAgentAware()) {
        	 
        	 Object storeData =
        	            this.connectionProperties.get(propertyName + "content");
        	        if (null != storeData)
        	            targetStream = new ByteArrayInputStream(Base64.getDecoder().decode(storeData.toString()));
         }else {
        	 
        	 Object storeObjectUrl =
        			 this.connectionProperties.get(propertyName);

        	 // The empty check compares the raw object, so only an empty String counts as absent.
        	 if (storeObjectUrl != null && !("".equals(storeObjectUrl))) {
        		 URL extractUrl = UrlFactory.getUrl((String)storeObjectUrl);
        		 targetStream = NetworkUtil.openStream(extractUrl);
        	 }
         }        

        String keyStoreLoc = null;

        if (targetStream != null && null != fileName) {
            keyStoreLoc = getUnZipDir() + File.separator + fileName;
            KafkaAdapterUtil.extractFile(targetStream, keyStoreLoc);
        }

        return keyStoreLoc;
    } 

    /**
     * Writes a Base64 encoded store to the runtime unzip dir
     * @param store
     * @param fileName
     * @return
     * @throws Exception
     */
    private String initializeRuntimeStore(Object store, String fileName) throws Exception {

        // Writes the decoded store to fileName under getRuntimeUnZipDir and returns that path; a
        // null store or fileName gives null and creates no directory.
        String keyStoreLoc = null;

        if (null != store && null != fileName) {
        	InputStream targetStream = new ByteArrayInputStream(Base64.getDecoder().decode(store.toString()));
            keyStoreLoc = getRuntimeUnZipDir() + File.separator + fileName;
            KafkaAdapterUtil.extractFile(targetStream, keyStoreLoc);
        }

        return keyStoreLoc;
    }

    /**
     * Resolves the security policy, falling back to NONE
     * @param policy
     * @return
     */
    private KafkaSecurityPolicy getSecurityPolicy(String policy) {
        // When forName returns null the policy becomes NONE, which makes both auth builders return
        // without any security settings.
        KafkaSecurityPolicy kafkaSecurityPolicy =
            KafkaSecurityPolicy.forName(policy);
        kafkaSecurityPolicy =
                null != kafkaSecurityPolicy ? kafkaSecurityPolicy :
                KafkaSecurityPolicy.NONE;
        return kafkaSecurityPolicy;
    }

    /**
     * Must be called before initializeConfig or any admin query, since those log through it.
     */
    public void setLoggerService(LoggerService loggerService) {
        this.loggerService = loggerService;
    }

    /**
     * Deletes the store directory if one was computed and clears the cache so the next lookup
     * builds a new path; with none it does nothing and storeCleaned keeps its value.
     */
    public void cleanStore() throws Exception {
        if (null != this.unzipDirLoc) {
            KafkaAdapterUtil.deleteDir(new File(unzipDirLoc));
            this.storeCleaned = Boolean.TRUE;
            this.unzipDirLoc = null;
        }
    }

    /**
     * True once any cleanStore call has deleted a directory, even if a later lookup has created a
     * new one.
     */
    public boolean isStoreCleaned() {
        return storeCleaned;
    }

    /**
     * Reads only the calling thread's slot, so a connection acquired on another thread is
     * invisible here.
     */
    private KafkaConnection getConnection() {
        return this.connectionContext.get();
    }
    
    /**
     * Binds the connection to the calling thread only.
     */
    private void setConnection(KafkaConnection conn) {
    	this.connectionContext.set(conn);
    }
    
    /**
     * Clears the slot so the next acquireConnection on this thread builds a fresh connection.
     */
    private void removeConnection() {
    	this.connectionContext.remove();
    }
    
    /**
     * Generate A ClientId with UUID for OCI
     * @return
     */
    private String generateClientId() {
    	// A fixed OCI- prefix followed by a random UUID, i.e. 4 plus 36 characters, 40 in all.
    	return "OCI-" + UUID.randomUUID().toString();
    }

    /**
     * Looks up propertyName with content appended, e.g. TRUSTSTORE reads TRUSTSTOREcontent, and
     * Base64-decodes its string form. Absent data gives null, and text that is not valid Base64
     * makes the decoder throw IllegalArgumentException.
     */
    private byte[] getStoreBytes(String propertyName)
        throws Exception {

        byte[] storeBytes = null;

        Object storeData =
            this.connectionProperties.get(propertyName + "content");
        
        if (null != storeData)
            storeBytes =
                    Base64.getDecoder().decode(storeData.toString());

        return storeBytes;
    }
    
    /**
     * Same decoding as getStoreBytes, for a value already fetched from the credential map; null
     * stays null.
     */
    private byte[] getRuntimeStoreBytes(Object store)
            throws Exception {

            byte[] storeBytes = null;
            
            if (null != store)
                storeBytes =
                        Base64.getDecoder().decode(store.toString());

            return storeBytes;
        }
}
