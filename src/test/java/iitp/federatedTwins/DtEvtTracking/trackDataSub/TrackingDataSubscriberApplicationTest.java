/*
 * Checks the started context: exactly the nine expected tables exist, the configured exchange and
 * both command queues are declared on the broker, and the listener-check scheduled method is
 * registered.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.config.ScheduledTaskHolder;

class TrackingDataSubscriberApplicationTest extends TrackingTestBase {
	@Autowired
	ScheduledTaskHolder scheduledTaskHolder;
	@Value("${rabbitmq.create.queue}")
	String createQueue;
	@Value("${rabbitmq.delete.queue}")
	String deleteQueue;

	@Test
	void startsWithSchemaExchangeQueuesAndListenerCheck() {
		assertThat(jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()", String.class))
				.containsExactlyInAnyOrder(TABLES);
		// exchangeDeclarePassive throws when the exchange does not exist, and that fails the test.
		rabbitTemplate.execute(channel -> channel.exchangeDeclarePassive(exchangeName));
		assertThat(amqpAdmin.getQueueProperties(createQueue)).isNotNull();
		assertThat(amqpAdmin.getQueueProperties(deleteQueue)).isNotNull();
		// For a scheduled method the runnable's toString ends with the class and method name, and
		// that text is how the task is found here.
		assertThat(scheduledTaskHolder.getScheduledTasks())
				.anyMatch(task -> task.getTask().getRunnable().toString().endsWith("KafkaScheduler.execCtrlCmdStsCheckerScheduler"));
	}
}
