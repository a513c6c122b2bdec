/*
 * Drives one listener through KafkaListenerAutomation by its consumer id. It lists the listener
 * with its topic, stops and restarts its container, and then deletes it. After the delete the
 * registry no longer knows the id and kafkaConsumerinfo is empty.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import static org.assertj.core.api.Assertions.assertThat;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class KafkaListenerAutomationTest extends TrackingTestBase {

	@Test
	void listenersAreListedStoppedStartedAndDeletedById() {
		insert("tracking_process_info", dataProcess(7, 70, "control-dtp"));
		String id = createListener(7, 70, "control-dtp").consumerId;

		// searchListener returns one HashMap per listener, holding listenerId and topic.
		assertThat(kafkaListenerAutomation.searchListener()).containsExactly(new HashMap<>(Map.of("listenerId", id, "topic", "control-dtp")));
		kafkaListenerAutomation.stopListener(id);
		assertThat(registry.getListenerContainer(id).isRunning()).isFalse();
		kafkaListenerAutomation.startListener(id);
		assertThat(registry.getListenerContainer(id).isRunning()).isTrue();
		kafkaListenerAutomation.deleteListener(id);
		assertThat(registry.getListenerContainer(id)).isNull();
		assertThat(kafkaConsumerinfo).isEmpty();
	}
}
