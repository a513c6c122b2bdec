/*
 * Starts four listeners on one topic, for processes 11 to 14 whose value info is INTEGER, DOUBLE,
 * LONG or empty. It publishes one record with the values 3, 7 and 5, then checks each stored row's
 * value, payload and message, and checks that the empty value info stores nothing.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class KafkaConsumerTest extends TrackingTestBase {

	@Test
	void eachRecordBecomesOneRowWithTheMaximumOfItsValuesByType() throws Exception {
		// The fourth, empty value info belongs to process 14, and the last assertion expects it to
		// produce no row.
		String[] valueInfos = { INTEGER_VALUE, INTEGER_VALUE.replace("INTEGER", "DOUBLE"), INTEGER_VALUE.replace("INTEGER", "LONG"), "" };
		for (int i = 0; i < valueInfos.length; i++) {
			Map<String, Object> process = dataProcess(i + 1, 11 + i, "data-in");
			process.put("tracking_value_info", valueInfos[i]);
			process.put("event_delay", 600000);
			insert("tracking_process_info", process);
			createListener(i + 1, 11 + i, "data-in");
		}

		String data = sendRecord("data-in", 3, 7, 5);
		await().until(() -> count("SELECT COUNT(*) FROM tracking_response_record") == 3);

		// The maximum of 3, 7 and 5 is 7, shown per type as "7", "7.0" and "7". Ordering by
		// process id 11 to 13 fixes the sequence.
		assertThat(jdbc.queryForList("SELECT receive_val FROM tracking_response_record ORDER BY tracking_process_id", String.class))
				.containsExactly("7", "7.0", "7");
		Map<String, Object> row = jdbc.queryForMap("SELECT * FROM tracking_response_record WHERE tracking_process_id = 11");
		assertThat(row).containsEntry("request_tracking_id", 1).containsEntry("receive_status", "RES").containsEntry("receive_payload", data);
		// receive_msg keeps each entry without its value field. json-simple reads secondary_value
		// back as Long, hence 0L.
		assertThat(new JSONParser().parse((String) row.get("receive_msg"))).isEqualTo(List.of(
				Map.of("measurement_date", "2026-12-17 10:00", "secondary_value", 0L),
				Map.of("measurement_date", "2026-12-17 10:01", "secondary_value", 1L),
				Map.of("measurement_date", "2026-12-17 10:02", "secondary_value", 2L)));
		// during(1 s) requires the count to stay zero for a whole second, so a late row for
		// process 14 still fails the test.
		await().during(Duration.ofSeconds(1)).until(() -> count("SELECT COUNT(*) FROM tracking_response_record WHERE tracking_process_id = 14") == 0);
	}
}
