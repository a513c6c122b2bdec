package iitp.federatedTwins.DtEvtTracking.trackDataSub.config;

import iitp.federatedTwins.DtEvtTracking.trackDataSub.component.KafkaConsumer;

import java.util.HashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;
import org.springframework.kafka.core.ConsumerFactory;

@Configuration
public class KafkaConfig {

	/**
	 * The running KafkaConsumer listeners, keyed by consumer id.
	 */
	@Bean
	public HashMap<String, KafkaConsumer> kafkaConsumerinfo() {
		return new HashMap<String, KafkaConsumer>();
	}

	/**
	 * Batch listening on the consumer factory of the spring.kafka settings (String keys and values).
	 */
	@Bean
	public ConcurrentKafkaListenerContainerFactory<Object, Object> filterListenerContainerFactory(ConsumerFactory<Object, Object> consumerFactory) {
		ConcurrentKafkaListenerContainerFactory<Object, Object> factory = new ConcurrentKafkaListenerContainerFactory<>();
		factory.setConsumerFactory(consumerFactory);
		factory.setBatchListener(true);
		return factory;
	}
}
