/*
 * Checks the data tracking task: each run reads the response records after the point where the
 * previous run ended, at most buffer_size of them, stores a detector row with that range and the
 * total, saves the total as the process result and, when the condition holds, raises an event that
 * is published for transmission. Runs are driven by Kafka records, by a delayed schedule that
 * stops at event_occurred_count and publishes a topic delete, or by direct calls on a task bean.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;

class DataTrackingTaskProcessTest extends TrackingTestBase {
	/**
	 * Used to build task beans with explicit constructor arguments.
	 */
	@Autowired
	ApplicationContext ctx;

	/** Response rows as the listener stores them; returns their ids. */
	private List<Integer> insertRecords(int resId, int proId, int... values) {
		// Rows go straight into the table with generated ids, so a task finds them without any
		// Kafka traffic.
		List<Integer> ids = new ArrayList<>();
		for (int value : values) {
			ids.add(new SimpleJdbcInsert(jdbc).withTableName("tracking_response_record").usingGeneratedKeyColumns("tracking_response_id")
					.executeAndReturnKey(Map.of("request_tracking_id", resId, "tracking_process_id", proId, "receive_status", "RES",
							"receive_val", String.valueOf(value))).intValue());
		}
		return ids;
	}

	private List<List<Object>> detectorRuns() {
		// Each run as [start record id, end record id, detected status, result value], in run
		// order.
		return jdbc.query("SELECT * FROM tracking_detector_proc_info ORDER BY detector_proc_id", (rs, i) -> List.of(
				rs.getInt("detect_record_start_id"), rs.getInt("detect_record_end_id"), rs.getString("detected_status"),
				rs.getString("tracking_result_value")));
	}

	@Test
	void eachBatchRunsTheDataTaskStoresTheTotalAndPublishesTheEvent() throws Exception {
		insert("tracking_process_info", dataProcess(1, 10, "data-oc"));
		createListener(1, 10, "data-oc");

		sendRecord("data-oc", 4);
		await().until(() -> count("SELECT COUNT(*) FROM event_occured_info") == 1);
		sendRecord("data-oc", 12, 3);
		await().until(() -> count("SELECT COUNT(*) FROM event_occured_info") == 2);

		List<Integer> records = jdbc.queryForList("SELECT tracking_response_id FROM tracking_response_record ORDER BY 1", Integer.class);
		// The first run has only its start record and stores '-'; the second starts on the record
		// where the first ended.
		assertThat(detectorRuns()).containsExactly(List.of(records.get(0), records.get(0), "DS03", "-"),
				List.of(records.get(0), records.get(1), "DS03", "12"));
		assertThat(value("SELECT result_value FROM tracking_response_data_info WHERE tracking_process_identifier = 'idA'")).isEqualTo("12");
		Map<String, Object> event = jdbc.queryForMap("SELECT * FROM event_occured_info ORDER BY event_occured_id DESC LIMIT 1");
		assertThat(event).containsEntry("event_transmitted_status", "TGS01");
		// Discards the first event's transmit message so the next call returns the one for the
		// latest event.
		published(TRANSMIT_KEY);
		assertThat(published(TRANSMIT_KEY)).isEqualTo(Map.of("requestTrackingId", "1", "trackingProcessId", "10",
				"detectorProcId", String.valueOf(event.get("detector_proc_id")), "eventOccuredId", String.valueOf(event.get("event_occured_id"))));
	}

	@Test
	void delayedTaskRunsOnItsScheduleUntilTheEventsReachTheCount() throws Exception {
		Map<String, Object> process = dataProcess(2, 20, "data-ed");
		process.put("event_delay", 300);
		process.put("event_occurred_count", 2);
		insert("tracking_process_info", process);
		List<Integer> records = insertRecords(2, 20, 4, 9);

		sendCreate(2, 20, "data-ed");
		JSONObject topicDelete = published(TOPIC_DELETE_KEY);

		assertThat(topicDelete).isEqualTo(Map.of("topic", "data-ed", "requestTrackingId", 2L, "trackingProcessId", 20L));
		// the task publishes the delete before it removes its future
		await().until(() -> !dataScheduledFutureInfo.containsKey("2_20"));
		assertThat(published(TRANSMIT_KEY)).containsEntry("trackingProcessId", "20");
		assertThat(published(TRANSMIT_KEY)).containsEntry("trackingProcessId", "20");
		// Holding at two for a full second shows that the task stops once event_occurred_count
		// events are reached.
		await().during(Duration.ofSeconds(1)).until(() -> count("SELECT COUNT(*) FROM tracking_detector_proc_info") == 2);
		assertThat(detectorRuns()).containsExactly(List.of(records.get(0), records.get(1), "DS03", "9"),
				List.of(records.get(1), records.get(1), "DS03", "-"));
		assertThat(count("SELECT COUNT(*) FROM event_occured_info")).isEqualTo(2);
	}

	@Test
	void eachRunStartsWhereTheLastEndedAndTakesAtMostBufferSizeRecords() {
		Map<String, Object> process = dataProcess(3, 30, null);
		process.put("buffer_size", 2);
		process.put("event_condition", "{\"checkable\":false}");
		insert("tracking_process_info", process);
		List<Integer> records = insertRecords(3, 30, 1, 2, 3, 4, 5);

		for (int run = 0; run < 3; run++) {
			// Runs the task on the test thread, so the three runs happen in order with no
			// scheduler timing.
			ctx.getBean(DataTrackingTaskProcess.class, "3", "30", 0, 0, "OC").run();
		}

		// With buffer 2 over values 1 to 5, the runs cover the records after 1 up to 3, then after
		// 3 up to 5, giving totals 2+3=5 and 4+5=9; the third finds nothing new and stores '-'.
		assertThat(detectorRuns()).containsExactly(List.of(records.get(0), records.get(2), "DS03", "5"),
				List.of(records.get(2), records.get(4), "DS03", "9"), List.of(records.get(4), records.get(4), "DS03", "-"));
		assertThat(count("SELECT COUNT(*) FROM event_occured_info")).isZero();
	}
}
