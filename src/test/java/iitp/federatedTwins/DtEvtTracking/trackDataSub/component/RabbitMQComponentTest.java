/*
 * Exercises the create and delete command queues end to end, along with the publisher. Each test
 * inserts process rows, sends commands on the exchange, then inspects the tables, the listener
 * registry and the four schedule maps. Commands are handled asynchronously, so each test waits for
 * a marker before asserting: a CS02 or CS99 history row, an emptied topic table or a map size.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.listener.RabbitListenerEndpointRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

class RabbitMQComponentTest extends TrackingTestBase {
	/**
	 * End-date JSON for the scheduled processes. Processes given it get an end-date schedule entry
	 * in these tests.
	 */
	private static final String END_DATE = "{\"INTERVAL\":\"MINUTES\",\"VALUE\":10}";

	@Autowired
	RabbitMQComponent rabbitMQComponent;
	@Autowired
	RabbitListenerEndpointRegistry rabbitRegistry;
	@Value("${rabbitmq.delete.queue}")
	String deleteQueue;

	private void insertScheduledDataProcess(int resId, int proId, String topic) {
		Map<String, Object> process = dataProcess(resId, proId, topic);
		process.put("event_delay", 600000);
		process.put("event_end_date", END_DATE);
		insert("tracking_process_info", process);
	}

	/**
	 * Waits for exactly one history row with the given status, the sign that the create command
	 * has been handled.
	 */
	private void awaitRequestHistory(String status) {
		await().until(() -> count("SELECT COUNT(*) FROM tracking_status_change_record WHERE change_status = ?", status) == 1);
	}

	@Test
	void createOfDataProcessStartsOneListenerSchedulesItsTasksAndSetsRunning() {
		insertScheduledDataProcess(1, 10, "create-dtp");

		KafkaConsumer consumer = createListener(1, 10, "create-dtp");
		awaitRequestHistory("CS02");

		assertThat(registry.getListenerContainer(consumer.consumerId).isRunning()).isTrue();
		assertThat(value("SELECT tracking_status FROM tracking_process_info")).isEqualTo("TRS10");
		assertThat(value("SELECT tracking_status FROM tracking_process_status_change_record")).isEqualTo("TRS10");
		assertThat(value("SELECT req_trck_cmd_status FROM data_event_tracking_request_info")).isEqualTo("CS02");
		// Keys join the request id and the process id with an underscore, as in "1_10".
		assertThat(dataScheduledFutureInfo).containsOnlyKeys("1_10");
		assertThat(dataEndDateScheduledFutureInfo).containsOnlyKeys("1_10");
		ScheduledFuture endDateTask = dataEndDateScheduledFutureInfo.get("1_10");

		// A second create for the same process adds a second process history row but starts no new
		// listener. The end-date future stays the same object, so it is not rescheduled.
		sendCreate(1, 10, "create-dtp");
		await().until(() -> count("SELECT COUNT(*) FROM tracking_process_status_change_record") == 2);
		assertThat(kafkaConsumerinfo).containsOnlyKeys(consumer.consumerId);
		assertThat(dataEndDateScheduledFutureInfo).containsEntry("1_10", endDateTask);
	}

	@Test
	void createOfEventProcessSchedulesEventAndEndDateTasks() {
		Map<String, Object> process = dataProcess(2, 20, null);
		process.put("tracking_process_type", "EVT");
		process.put("event_delay", 600000);
		process.put("event_end_date", END_DATE);
		insert("tracking_process_info", process);

		// An EVT process has no topic, so the command carries only the ids and no listener is
		// started.
		sendCommand(createKey, Map.of("requestTrackingId", 2, "trackingProcessId", 20));
		awaitRequestHistory("CS02");

		assertThat(value("SELECT tracking_status FROM tracking_process_info")).isEqualTo("TRS10");
		assertThat(eventScheduledFutureInfo).containsOnlyKeys("2_20");
		assertThat(eventEndDateScheduledFutureInfo).containsOnlyKeys("2_20");
		assertThat(kafkaConsumerinfo).isEmpty();
	}

	@Test
	void idsThatJoinToTheSameDigitsKeepTheirOwnSchedules() {
		// The id pairs 1/23 and 12/3 would both give "123" if joined without a separator. The
		// underscore keeps them apart as "1_23" and "12_3".
		for (int[] ids : new int[][] { { 1, 23 }, { 12, 3 } }) {
			Map<String, Object> process = dataProcess(ids[0], ids[1], null);
			process.put("tracking_process_type", "EVT");
			process.put("event_delay", 600000);
			insert("tracking_process_info", process);
			sendCommand(createKey, Map.of("requestTrackingId", ids[0], "trackingProcessId", ids[1]));
		}
		await().until(() -> count("SELECT COUNT(*) FROM tracking_status_change_record WHERE change_status = 'CS02'") == 2);
		assertThat(eventScheduledFutureInfo).hasSize(2);

		// Deleting 12_3 must remove only its own future and leave the 1_23 future running.
		sendCommand(deleteKey, Map.of("requestTrackingId", 12, "trackingProcessId", 3));
		await().until(() -> eventScheduledFutureInfo.size() == 1);
		assertThat(eventScheduledFutureInfo.values()).noneMatch(ScheduledFuture::isCancelled);
	}

	@Test
	void createWithoutIdsChangesNothingAndWithoutTopicSetsError() {
		insert("tracking_process_info", dataProcess(3, 30, "create-no-topic"));

		// The create without ids leaves no history row. The create with ids but no topic fails,
		// which gives exactly one TRS99 process row and one CS99 request row.
		sendCommand(createKey, Map.of("topic", "create-no-topic"));
		sendCommand(createKey, Map.of("requestTrackingId", 3, "trackingProcessId", 30));
		awaitRequestHistory("CS99");

		assertThat(value("SELECT tracking_status FROM tracking_process_info")).isEqualTo("TRS99");
		assertThat(jdbc.queryForList("SELECT tracking_status FROM tracking_process_status_change_record", String.class))
				.containsExactly("TRS99");
		assertThat(kafkaConsumerinfo).isEmpty();
	}

	@Test
	void deleteStopsTheListenerDeletesTheTopicRowAndCancelsSchedules() {
		insertScheduledDataProcess(4, 40, "delete-dtp");
		KafkaConsumer consumer = createListener(4, 40, "delete-dtp");
		awaitRequestHistory("CS02");
		ScheduledFuture dataTask = dataScheduledFutureInfo.get("4_40");
		ScheduledFuture endDateTask = dataEndDateScheduledFutureInfo.get("4_40");

		sendCommand(deleteKey, Map.of("requestTrackingId", 4, "trackingProcessId", 40, "topic", "delete-dtp"));
		await().until(() -> count("SELECT COUNT(*) FROM tracking_topic_info") == 0);
		// the cancellations follow the topic row's delete
		await().until(() -> dataEndDateScheduledFutureInfo.isEmpty());

		assertThat(kafkaConsumerinfo).isEmpty();
		assertThat(registry.getListenerContainer(consumer.consumerId)).isNull();
		// The futures taken before the delete must be cancelled, not only removed from the maps.
		assertThat(dataTask.isCancelled() && endDateTask.isCancelled()).isTrue();
		assertThat(dataScheduledFutureInfo).isEmpty();
		assertThat(dataEndDateScheduledFutureInfo).isEmpty();
	}

	@Test
	void deleteWithoutIdsIsDroppedAfterItsOneDelivery() {
		insert("tracking_process_info", dataProcess(6, 60, "delete-bad"));

		sendCommand(deleteKey, Map.of("topic", "delete-bad"));
		// This valid delete completes once the topic row is gone, which shows the bad message did
		// not block the queue.
		sendCommand(deleteKey, Map.of("requestTrackingId", 6, "trackingProcessId", 60, "topic", "delete-bad"));
		await().until(() -> count("SELECT COUNT(*) FROM tracking_topic_info") == 0);

		// Stopping the listeners first means a requeued copy of the bad message would stay on the
		// queue and be counted, instead of being consumed again.
		rabbitRegistry.stop();
		try {
			assertThat(amqpAdmin.getQueueInfo(deleteQueue).getMessageCount()).isZero();
		} finally {
			rabbitRegistry.start();
		}
	}

	@Test
	void sendMessagePublishesJsonWithTheConfiguredOrTheGivenRoutingKey() throws Exception {
		JSONObject json = new JSONObject();
		json.put("requestTrackingId", 5);

		// Without a routing key, sendMessage publishes with the transmit key; with a key, it uses
		// that key.
		rabbitMQComponent.sendMessage(json);
		assertThat(published(TRANSMIT_KEY)).isEqualTo(Map.of("requestTrackingId", 5L));
		rabbitMQComponent.sendMessage(json, TOPIC_DELETE_KEY);
		assertThat(published(TOPIC_DELETE_KEY)).isEqualTo(Map.of("requestTrackingId", 5L));
	}
}
