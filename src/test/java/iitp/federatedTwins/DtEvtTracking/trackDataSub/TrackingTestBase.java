/*
 * Base class for the integration tests. It boots the whole application against test-only names and
 * an embedded Kafka broker, and it injects the service's own registries so tests can inspect them.
 * Before each test it deletes every listener, cancels every schedule, waits until all worker
 * threads are idle, truncates the tables and rebinds two capture queues. Its helpers insert
 * process rows, send commands, wait for a listener to get its partition, publish Kafka records,
 * and read published messages or single SQL values.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub;

import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaConsumer;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaListenerAutomation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;

import org.awaitility.Awaitility;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The whole service against the real MariaDB (database dt_evt_tracking_test) and RabbitMQ (an
 * exchange and queues of its own) and an embedded Kafka broker. Every test starts from empty tables,
 * no listener and no schedule; results published on the exchange are read from two test queues.
 */
@SpringBootTest(properties = {
		"spring.datasource.url=jdbc:mariadb://localhost:3306/dt_evt_tracking_test?createDatabaseIfNotExist=true",
		"rabbitmq.exchange.name=iitp.federatedTwins.DtEvtTracking.exchange.test",
		"rabbitmq.create.queue=iitp.federatedTwins.DtEvtTracking.trackDataSub.listener.create.test",
		"rabbitmq.create.routing.key=iitp.federatedTwins.DtEvtTracking.trackDataSub.listener.create.test",
		"rabbitmq.delete.queue=iitp.federatedTwins.DtEvtTracking.trackDataSub.listener.delete.test",
		"rabbitmq.delete.routing.key=iitp.federatedTwins.DtEvtTracking.trackDataSub.listener.delete.test",
		"kafka.listener.check.delay=1000" })
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers")
public abstract class TrackingTestBase {
	// Routing keys the service publishes with. resetService binds a queue named key + ".test" to
	// each of them so that published() can read what was sent.
	protected static final String TRANSMIT_KEY = "iitp.federatedTwins.DtEvtTracking.trackEntTrigger.event.message.transmit";
	protected static final String TOPIC_DELETE_KEY = "iitp.federatedTwins.DtEvtTracking.trackCmdPublisher.command.topic.delete";
	// Value info that points at the value field of each list entry built by sendRecord, typed as
	// INTEGER. KafkaConsumerTest swaps the type word for DOUBLE and LONG.
	protected static final String INTEGER_VALUE = "{\"digitalObjectPath\":\"list[*].value\",\"objValType\":\"INTEGER\"}";
	protected static final String CHECKABLE = "{\"checkable\":true,\"expression\":{\"ctrlStatement\":\"#{idA} > 10\"}}";
	// The schema's tables. The application test expects exactly these, and resetService truncates
	// each one.
	protected static final String[] TABLES = { "data_event_tracking_request_info", "tracking_process_info",
			"tracking_topic_info", "tracking_response_record", "tracking_detector_proc_info", "event_occured_info",
			"tracking_response_data_info", "tracking_status_change_record", "tracking_process_status_change_record" };

	@Value("${rabbitmq.exchange.name}")
	protected String exchangeName;
	@Value("${rabbitmq.create.routing.key}")
	protected String createKey;
	@Value("${rabbitmq.delete.routing.key}")
	protected String deleteKey;

	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected RabbitTemplate rabbitTemplate;
	@Autowired
	protected AmqpAdmin amqpAdmin;
	@Autowired
	protected KafkaTemplate<String, String> kafkaTemplate;
	@Autowired
	protected KafkaListenerAutomation kafkaListenerAutomation;
	@Autowired
	protected KafkaListenerEndpointRegistry registry;
	// These are the same bean instances the service uses, so tests read and clear its live state.
	@Autowired
	protected HashMap<String, KafkaConsumer> kafkaConsumerinfo;
	// Every ThreadPoolExecutor bean. resetService waits until none of them is running a task.
	@Autowired
	protected List<ThreadPoolExecutor> taskExecutors;
	@Autowired
	protected ThreadPoolTaskExecutor trackingTaskExecutor;
	// The four futures maps share one type, so Spring picks each one by field name. Their keys are
	// "resId_proId".
	@Autowired
	protected HashMap<String, ScheduledFuture> dataScheduledFutureInfo;
	@Autowired
	protected HashMap<String, ScheduledFuture> dataEndDateScheduledFutureInfo;
	@Autowired
	protected HashMap<String, ScheduledFuture> eventScheduledFutureInfo;
	@Autowired
	protected HashMap<String, ScheduledFuture> eventEndDateScheduledFutureInfo;

	static {
		// A long default timeout, so every await covers listener startup and partition assignment.
		Awaitility.setDefaultTimeout(Duration.ofSeconds(20));
	}

	@BeforeEach
	void resetService() {
		// Iterates over a copy because deleteListener removes entries from kafkaConsumerinfo.
		// Looping over the live key set would throw ConcurrentModificationException.
		for (String listenerId : new ArrayList<>(kafkaConsumerinfo.keySet())) {
			kafkaListenerAutomation.deleteListener(listenerId);
		}
		for (HashMap<String, ScheduledFuture> futures : List.of(dataScheduledFutureInfo, dataEndDateScheduledFutureInfo,
				eventScheduledFutureInfo, eventEndDateScheduledFutureInfo)) {
			// cancel(true) also interrupts a running task. Clearing the map afterwards keeps a
			// stale future from reaching the next test.
			futures.values().forEach(future -> future.cancel(true));
			futures.clear();
		}
		// The tables are truncated only once every executor is idle, so a task still writing
		// cannot leave rows from the previous test.
		await().until(() -> trackingTaskExecutor.getActiveCount() == 0 && taskExecutors.stream().allMatch(e -> e.getActiveCount() == 0));
		for (String table : TABLES) {
			// In MariaDB, TRUNCATE also resets auto-increment counters, so generated ids start
			// again at 1 in each test.
			jdbc.execute("TRUNCATE TABLE " + table);
		}
		for (String key : List.of(TRANSMIT_KEY, TOPIC_DELETE_KEY)) {
			// Declaring and binding are idempotent, and the purge drops messages left by earlier
			// tests. The service's routing key is the binding key, so the capture queue gets
			// exactly what is published with it.
			amqpAdmin.declareQueue(new Queue(key + ".test"));
			amqpAdmin.declareBinding(new Binding(key + ".test", Binding.DestinationType.QUEUE, exchangeName, key, null));
			amqpAdmin.purgeQueue(key + ".test", false);
		}
	}

	protected void insert(String table, Map<String, Object> row) {
		new SimpleJdbcInsert(jdbc).withTableName(table).execute(row);
	}

	/** A request in CS01 with a "DTP" process in TRS01 and its topic row; callers change the row before inserting it. */
	protected Map<String, Object> dataProcess(int resId, int proId, String topic) {
		// INSERT IGNORE lets several processes share one request id without a duplicate-key
		// failure. With no column list, the two values fill the table's columns in order.
		jdbc.update("INSERT IGNORE INTO data_event_tracking_request_info VALUES (?, 'CS01')", resId);
		// A null topic stands for a process with no topic row, as the EVT tests use.
		if (topic != null) {
			insert("tracking_topic_info", Map.of("topic_name", topic, "request_tracking_id", resId, "tracking_process_id", proId));
		}
		// A mutable HashMap is returned so callers can override entries; an immutable Map.of
		// result would reject put.
		Map<String, Object> row = new HashMap<>();
		row.put("request_tracking_id", resId);
		row.put("tracking_process_id", proId);
		row.put("tracking_process_type", "DTP");
		row.put("tracking_process_identifier", "idA");
		row.put("digital_twin_id", "dt1");
		row.put("federated_twin_id", "ft1");
		row.put("tracking_kafka_topic", topic);
		row.put("tracking_value_info", INTEGER_VALUE);
		row.put("event_condition", CHECKABLE);
		row.put("event_delay", 0);
		row.put("event_occurred_count", 0);
		row.put("buffer_size", 10);
		row.put("tracking_status", "TRS01");
		return row;
	}

	protected void sendCommand(String routingKey, Map<String, Object> body) {
		rabbitTemplate.convertAndSend(exchangeName, routingKey, body);
	}

	protected void sendCreate(int resId, int proId, String topic) {
		// Map.of rejects null values, so this helper needs a topic. Creates without a topic go
		// through sendCommand instead.
		sendCommand(createKey, Map.of("requestTrackingId", resId, "trackingProcessId", proId, "topic", topic));
	}

	/** Creates the listener of a "DTP" process and waits until it has its partition. */
	protected KafkaConsumer createListener(int resId, int proId, String topic) {
		sendCreate(resId, proId, topic);
		// Polls until a consumer with a matching proId appears. The id is compared as a String,
		// and a null result keeps await polling.
		KafkaConsumer consumer = await().until(() -> consumerOf(String.valueOf(proId)), c -> c != null);
		// Callers send records only after this, so every record reaches a consumer that already
		// holds its partition.
		await().until(() -> registry
				.getListenerContainer(consumer.consumerId).getAssignedPartitions().size() > 0);
		return consumer;
	}

	protected KafkaConsumer consumerOf(String proId) {
		// Copies the values first because service threads may change the map while the test reads
		// it.
		return new ArrayList<>(kafkaConsumerinfo.values()).stream().filter(c -> c.proId.equals(proId)).findFirst().orElse(null);
	}

	/** Sends one record {"data":"{dtId:{list:[...]}}"} with a list entry for each value; returns the data text. */
	protected String sendRecord(String topic, Object... values) {
		// For the values 3, 7 and 5 this builds three entries with values 3, 7 and 5,
		// secondary_value 0, 1 and 2, and measurement dates 10:00, 10:01 and 10:02.
		JSONArray list = new JSONArray();
		for (int i = 0; i < values.length; i++) {
			JSONObject entry = new JSONObject();
			// The minute is built as "10:0" + i, so only the first ten entries get a two-digit
			// minute.
			entry.put("measurement_date", "2026-12-17 10:0" + i);
			entry.put("secondary_value", i);
			entry.put("value", values[i]);
			list.add(entry);
		}
		JSONObject twin = new JSONObject();
		twin.put("list", list);
		JSONObject data = new JSONObject();
		data.put("dt1", twin);
		JSONObject record = new JSONObject();
		// data is stored as a JSON string inside the record, not as a nested object. The returned
		// data.toJSONString() comes from the same unchanged map, so tests can compare
		// receive_payload as exact text.
		record.put("data", data.toJSONString());
		kafkaTemplate.send(topic, record.toJSONString());
		return data.toJSONString();
	}

	/** The next message the service published with this routing key, or null after ten seconds. */
	protected JSONObject published(String routingKey) throws Exception {
		// Waits up to 10000 ms on the capture queue. json-simple parses whole numbers as Long,
		// which is why tests compare with values such as 5L.
		Message message = rabbitTemplate.receive(routingKey + ".test", 10000);
		return message == null ? null : (JSONObject) new JSONParser().parse(new String(message.getBody(), "UTF-8"));
	}

	// queryForObject throws when the query returns no row or more than one, so these helpers
	// expect exactly one result.
	protected String value(String sql, Object... args) {
		return jdbc.queryForObject(sql, String.class, args);
	}

	protected int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}
}
