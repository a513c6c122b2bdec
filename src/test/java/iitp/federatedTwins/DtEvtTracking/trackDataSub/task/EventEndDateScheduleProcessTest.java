/*
 * Runs two event processes of one request with end dates of 1000 ms and 3000 ms, and checks that
 * each end date cancels its own task, publishes a topic delete and sets its process to TRS20. The
 * request stays CS02 while the second process still runs and turns CS03 only when the last one
 * ends.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.Map;

import org.junit.jupiter.api.Test;

class EventEndDateScheduleProcessTest extends TrackingTestBase {

	private String status(int proId) {
		return value("SELECT tracking_status FROM tracking_process_info WHERE tracking_process_id = ?", proId);
	}

	@Test
	void endDateEndsEachEventProcessAndCompletesTheRequestWithTheLast() throws Exception {
		for (int proId : new int[] { 30, 31 }) {
			Map<String, Object> process = dataProcess(3, proId, null);
			process.put("tracking_process_type", "EVT");
			process.put("event_delay", 600000);
			process.put("event_end_date", "{\"INTERVAL\":\"MILLISECONDS\",\"VALUE\":" + (proId == 30 ? 1000 : 3000) + "}");
			insert("tracking_process_info", process);
			sendCommand(createKey, Map.of("requestTrackingId", 3, "trackingProcessId", proId));
		}
		// Waits on process 31, created second, before reading process 30's future, which its end
		// date removes from the map.
		await().until(() -> "TRS10".equals(status(31)));
		var eventTask = eventScheduledFutureInfo.get("3_30");

		assertThat(published(TOPIC_DELETE_KEY)).isEqualTo(Map.of("topic", "ft1", "requestTrackingId", 3L, "trackingProcessId", 30L));
		await().until(() -> "TRS20".equals(status(30)));
		assertThat(eventTask.isCancelled()).isTrue();
		assertThat(eventScheduledFutureInfo).containsOnlyKeys("3_31");
		// One process still runs, so the request has not been completed yet.
		assertThat(value("SELECT req_trck_cmd_status FROM data_event_tracking_request_info")).isEqualTo("CS02");

		assertThat(published(TOPIC_DELETE_KEY)).containsEntry("trackingProcessId", 31L);
		await().until(() -> count("SELECT COUNT(*) FROM tracking_status_change_record WHERE change_status = 'CS03'") == 1);
		assertThat(value("SELECT req_trck_cmd_status FROM data_event_tracking_request_info")).isEqualTo("CS03");
		// One TRS20 row per ended process.
		assertThat(count("SELECT COUNT(*) FROM tracking_process_status_change_record WHERE tracking_status = 'TRS20'")).isEqualTo(2);
		assertThat(eventScheduledFutureInfo).isEmpty();
		assertThat(eventEndDateScheduledFutureInfo).isEmpty();
	}
}
