/*
 * Creates two topics on the embedded broker. KafkaManager deletes one by name, and its runner then
 * removes every remaining topic. The test ends by checking that no Kafka admin client thread is
 * left running.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.TrackingTestBase;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

class KafkaManagerTest extends TrackingTestBase {
	@Autowired
	KafkaManager kafkaManager;
	@Autowired
	EmbeddedKafkaBroker broker;

	@Test
	void deletesOneTopicThenEveryTopicOfTheConfiguredBroker() throws Exception {
		// try-with-resources closes the test's own AdminClient before the thread check, so any
		// admin thread still alive would belong to KafkaManager.
		try (AdminClient admin = AdminClient.create(Map.of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, broker.getBrokersAsString()))) {
			admin.createTopics(List.of(new NewTopic("manager-a", 1, (short) 1), new NewTopic("manager-b", 1, (short) 1))).all().get();

			kafkaManager.deleteTopic("manager-a");
			// The broker deletes topics asynchronously, so the test polls listTopics instead of
			// checking once.
			await().until(() -> !admin.listTopics().names().get().contains("manager-a"));
			assertThat(admin.listTopics().names().get()).contains("manager-b");

			kafkaManager.runner();
			await().until(() -> admin.listTopics().names().get().isEmpty());
		}
		assertThat(Thread.getAllStackTraces().keySet()).noneMatch(thread -> thread.getName().startsWith("kafka-admin-client-thread"));
	}
}
