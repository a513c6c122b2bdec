/*
 * Checks the scheduled topic check: of two listeners, only the one whose tracking_topic_info row
 * is deleted is stopped and dropped from kafkaConsumerinfo, while the other keeps running.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.schedule;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;
import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaConsumer;

import org.junit.jupiter.api.Test;

class KafkaSchedulerTest extends TrackingTestBase {

	@Test
	void scheduledCheckDeletesOnlyListenersWhoseTopicRowIsGone() {
		insert("tracking_process_info", dataProcess(5, 50, "check-kept"));
		insert("tracking_process_info", dataProcess(6, 60, "check-gone"));
		KafkaConsumer kept = createListener(5, 50, "check-kept");
		KafkaConsumer gone = createListener(6, 60, "check-gone");

		// Only the row is removed, not the listener, so the scheduled check has to notice the
		// change on its own.
		jdbc.update("DELETE FROM tracking_topic_info WHERE topic_name = 'check-gone'");
		await().until(() -> registry.getListenerContainer(gone.consumerId) == null);

		assertThat(kafkaConsumerinfo).containsOnlyKeys(kept.consumerId);
		assertThat(registry.getListenerContainer(kept.consumerId).isRunning()).isTrue();
	}
}
