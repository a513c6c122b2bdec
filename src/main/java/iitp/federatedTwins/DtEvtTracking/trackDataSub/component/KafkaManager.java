/*
 * Deletes Kafka topics through a short-lived AdminClient built from the configured bootstrap
 * servers. Either a single named topic is removed, or every topic the broker lists is removed one
 * by one. Each method opens and closes its own client, so no connection is kept between calls.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.TopicListing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class KafkaManager {

	private static final Logger logger = LoggerFactory.getLogger(KafkaManager.class);

	@Value("${spring.kafka.bootstrap-servers}")
	private String bootstrapServers;

	/**
	 * The admin client is closed on return, which waits for the deleteTopics request to be
	 * answered; a failed deletion is not reported.
	 */
	public void deleteTopic(String topicName) {
		
		Properties configs = new Properties();
		configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		try (AdminClient admin = AdminClient.create(configs)) {
			logger.info("topicName : {}",topicName);
			admin.deleteTopics(Collections.singleton(topicName));
		}
	}
	/**
	 * Deletes every topic returned by listTopics; listing failures surface as the declared checked
	 * exceptions.
	 */
	public void runner() throws InterruptedException, ExecutionException {
		// 옵션 설정
		Properties configs = new Properties();
		configs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
		try (AdminClient admin = AdminClient.create(configs)) {
			Map<String, TopicListing> topics = admin.listTopics().namesToListings().get();
			logger.info("topics : {}", topics);
			final Set<String> topicNames = topics.keySet();
			for (String name : topicNames) {
				// One deleteTopics request per topic; the results are not awaited, so a failed
				// deletion is not reported.
				admin.deleteTopics(Collections.singleton(name));
			}
		}
	}

}
