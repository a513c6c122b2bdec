/*
 * Checks the event tracking task, which every 300 ms evaluates a condition over the stored results
 * of data processes, referenced by their identifiers. A true condition records an event, publishes
 * it for transmission, resets the results to '-' and, at event_occurred_count, publishes a topic
 * delete; a false one only records the run with its values.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.task;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class EventTrackingTaskProcessTest extends TrackingTestBase {

	/** Stored totals of two data processes (identifier, value, identifier, value), and an event process on them every 300 ms. */
	private void eventProcessOn(String ctrlStatement, int eventOccurredCount, String... identifiersAndValues) {
		// Arguments come in identifier/value pairs, so i steps by two and the data processes get
		// ids 91 and 93 for two pairs.
		for (int i = 0; i < identifiersAndValues.length; i += 2) {
			Map<String, Object> dataProcess = dataProcess(9, 91 + i, null);
			dataProcess.put("tracking_process_identifier", identifiersAndValues[i]);
			insert("tracking_process_info", dataProcess);
			insert("tracking_response_data_info", Map.of("tracking_process_identifier", identifiersAndValues[i],
					"result_value", identifiersAndValues[i + 1]));
		}
		Map<String, Object> process = dataProcess(1, 10, null);
		process.put("tracking_process_type", "EVT");
		// Each #{name} in the statement refers to the stored result of the data process with that
		// identifier.
		process.put("event_condition", "{\"checkable\":true,\"expression\":{\"ctrlStatement\":\"" + ctrlStatement + "\"}}");
		process.put("event_delay", 300);
		process.put("event_occurred_count", eventOccurredCount);
		insert("tracking_process_info", process);
		sendCommand(createKey, Map.of("requestTrackingId", 1, "trackingProcessId", 10));
	}

	private JSONObject firstDetection() throws Exception {
		// Waits for the first completed run (DS03) and parses the JSON result of the earliest run.
		await().until(() -> count("SELECT COUNT(*) FROM tracking_detector_proc_info WHERE detected_status = 'DS03'") > 0);
		return (JSONObject) new JSONParser().parse(value("SELECT tracking_result_value FROM tracking_detector_proc_info ORDER BY detector_proc_id LIMIT 1"));
	}

	@Test
	void trueConditionRaisesTheEventResetsTheValuesAndEndsAtTheCount() throws Exception {
		// 20 > 10 and 3 < 5, so the condition holds, and with a count of 1 the first event ends
		// the process.
		eventProcessOn("#{tempA} > 10 && #{tempB} < 5", 1, "tempA", "20", "tempB", "3");

		JSONObject transmit = published(TRANSMIT_KEY);
		assertThat(published(TOPIC_DELETE_KEY)).isEqualTo(Map.of("topic", "ft1", "requestTrackingId", 1L, "trackingProcessId", 10L));

		Map<String, Object> event = jdbc.queryForMap("SELECT * FROM event_occured_info");
		assertThat(transmit).containsEntry("requestTrackingId", "1").containsEntry("trackingProcessId", "10")
				.containsEntry("detectorProcId", String.valueOf(event.get("detector_proc_id")))
				.containsEntry("eventOccuredId", String.valueOf(event.get("event_occured_id")));
		assertThat(event).containsEntry("event_transmitted_status", "TGS01");
		assertThat(firstDetection()).isEqualTo(Map.of("evntCondition", true, "trckValue", List.of(
				Map.of("trckPrcIdtifier", "tempA", "trckValue", "20"), Map.of("trckPrcIdtifier", "tempB", "trckValue", "3"))));
		assertThat(jdbc.queryForList("SELECT result_value FROM tracking_response_data_info", String.class)).containsOnly("-");
		// the task publishes the delete before it removes its future
		await().until(() -> !eventScheduledFutureInfo.containsKey("1_10"));
	}

	@Test
	void falseConditionRecordsTheRunWithoutAnEvent() throws Exception {
		// 5 > 10 fails, so no event is raised and the values are left as they were.
		eventProcessOn("#{tempA} > 10 && #{tempB} < 5", 0, "tempA", "5", "tempB", "3");

		assertThat(firstDetection()).containsEntry("evntCondition", false);
		assertThat(count("SELECT COUNT(*) FROM event_occured_info")).isZero();
		assertThat(jdbc.queryForList("SELECT result_value FROM tracking_response_data_info", String.class)).containsExactly("5", "3");
	}

	@Test
	void eachIdentifierIsBoundToItsOwnValueWhenValuesAreEqualOrNamesContainEachOther() throws Exception {
		// Both values are 12 and 'press' is a prefix of 'pressure', so a substitution that matched
		// one name inside the other would corrupt the statement instead of yielding true.
		eventProcessOn("#{pressure} > 10 && #{press} > 10", 0, "press", "12", "pressure", "12");

		assertThat(firstDetection()).containsEntry("evntCondition", true);
	}
}
