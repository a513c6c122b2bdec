/*
 * Drives a data process to its end date: once the 1500 ms end-date task fires, the data task is
 * cancelled, a topic-delete request is published, the process moves to TRS20 and the request to
 * CS03, and both future maps are emptied.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;

import org.junit.jupiter.api.Test;

class DataEndDateScheduleProcessTest extends TrackingTestBase {

	@Test
	void endDateCancelsTheDataTasksRequestsTopicDeleteAndCompletesTheRequest() throws Exception {
		Map<String, Object> process = dataProcess(4, 40, "data-end");
		// A 600000 ms delay leaves the end date, 1500 ms away, as what ends the process in this
		// test.
		process.put("event_delay", 600000);
		process.put("event_end_date", "{\"INTERVAL\":\"MILLISECONDS\",\"VALUE\":1500}");
		insert("tracking_process_info", process);
		createListener(4, 40, "data-end");
		// Taken before the end date removes it from the map, so its cancellation can still be
		// checked afterwards.
		ScheduledFuture dataTask = dataScheduledFutureInfo.get("4_40");

		assertThat(published(TOPIC_DELETE_KEY)).isEqualTo(Map.of("topic", "data-end", "requestTrackingId", 4L, "trackingProcessId", 40L));
		await().until(() -> count("SELECT COUNT(*) FROM tracking_status_change_record WHERE change_status = 'CS03'") == 1);

		assertThat(value("SELECT tracking_status FROM tracking_process_info")).isEqualTo("TRS20");
		assertThat(count("SELECT COUNT(*) FROM tracking_process_status_change_record WHERE tracking_status = 'TRS20'")).isEqualTo(1);
		assertThat(value("SELECT req_trck_cmd_status FROM data_event_tracking_request_info")).isEqualTo("CS03");
		assertThat(dataTask.isCancelled()).isTrue();
		assertThat(dataScheduledFutureInfo).isEmpty();
		assertThat(dataEndDateScheduledFutureInfo).isEmpty();
	}
}
