/*
 * Controls the Kafka listener containers held in Spring's endpoint registry by listener id. Start
 * and stop look the container up and call it directly. Delete stops the container, unregisters it,
 * and then removes from the shared consumer map the KafkaConsumer whose consumerId matches the id.
 * The search method reports each registered container's id and first topic.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.stereotype.Component;

@Component
public class KafkaListenerAutomation {

	private final Logger logger = LoggerFactory.getLogger(KafkaListenerAutomation.class);
	@Autowired
	KafkaListenerEndpointRegistry kafkaListenerEndpointRegistry;
	@Autowired
	HashMap<String,KafkaConsumer> kafkaConsumerinfo;
	
	

	/**
	* Start the listener with the specified ID.
	* @param listenerId The ID of the listener to start.
	* @return True once the listener has been started.
	*/
	public boolean startListener(String listenerId) {
		MessageListenerContainer listenerContainer = kafkaListenerEndpointRegistry.getListenerContainer(listenerId);
	    // The assert is evaluated only when the JVM runs with assertions enabled, and every path
	    // that reaches the return yields true.
	    assert listenerContainer != null : false;
	    listenerContainer.start();
	    logger.info("{} Kafka Listener Started", listenerId);
	    
	    return true;
	}
	

	/**
	* Stop the listener with the specified ID.
	* @param listenerId The ID of the listener to stop.
	* @return True once the listener has been stopped.
	*/
	public boolean stopListener(String listenerId) {
		
		MessageListenerContainer listenerContainer = kafkaListenerEndpointRegistry.getListenerContainer(listenerId);
		assert listenerContainer != null : false;
		listenerContainer.stop();
		logger.info("{} Kafka Listener Stopped.", listenerId);
		
		return true;
	}
	
	public boolean deleteListener(String listenerId) {
		
		
		
		// stopListener returns true whenever it returns, so this branch runs unless stopping
		// throws.
		if (stopListener(listenerId) ) {
			logger.info("delete before Kafka Listener : {}", kafkaListenerEndpointRegistry.getAllListenerContainers().size());
			kafkaListenerEndpointRegistry.unregisterListenerContainer(listenerId);
			logger.info("delete after Kafka Listener :  {}", kafkaListenerEndpointRegistry.getAllListenerContainers().size());
			
			// Consumer 정보 삭제
			Collection<KafkaConsumer> consumerList = kafkaConsumerinfo.values();
			// The map's values are searched for the consumer whose consumerId equals the listener
			// id; only the first match is taken.
			if(consumerList != null && consumerList.size() > 0) {
				KafkaConsumer tag = null;
				for(KafkaConsumer consumer : consumerList) {
					if(consumer.consumerId.equals(listenerId)) {
						tag = consumer;
						break;
					}
				}
				if(tag != null) {
					// Removing from the values view removes that entry from the shared
					// kafkaConsumerinfo map itself.
					consumerList.remove(tag);
				}
			}
		}
		
		return true;
	}
	
	public  List<HashMap<String, String>> searchListener() {
		// Builds one map per container with listenerId and topic; a container that lists several
		// topics is reported only by the first.
		List<MessageListenerContainer> list = (List<MessageListenerContainer>)kafkaListenerEndpointRegistry.getAllListenerContainers();
		
		List<HashMap<String, String>> listenerList = new ArrayList<>();
		for(int i=0; i<list.size(); i++) {
			HashMap<String, String> topic = new HashMap<> ();
			topic.put("listenerId", list.get(i).getListenerId());
			topic.put("topic", list.get(i).getContainerProperties().getTopics()[0]);
			listenerList.add(topic);
		}
		return listenerList;
	}
	
}
