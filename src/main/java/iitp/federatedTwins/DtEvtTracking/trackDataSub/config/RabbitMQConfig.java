/*
 * Declares one direct exchange and two queues, one for listener-create commands and one for
 * listener-delete commands. Each queue is bound to the exchange by its own routing key. It also
 * registers a JSON converter for message bodies. Every name comes from a property, so the tests
 * can point them at names of their own.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.config;

import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitMQConfig {

	/**
	 * The placeholder is resolved at startup, and a missing property fails context creation.
	 */
	@Value("${rabbitmq.exchange.name}")
	private String exchangeName;

	@Bean
	public DirectExchange trackingExchange() {
		// A direct exchange routes a message only to the queues whose binding key equals its
		// routing key exactly.
		return new DirectExchange(exchangeName);
	}

	@Bean
	public Queue kafkaListenerCreateQueue(@Value("${rabbitmq.create.queue}") String name) {
		return new Queue(name);
	}

	@Bean
	public Queue kafkaListenerDeleteQueue(@Value("${rabbitmq.delete.queue}") String name) {
		return new Queue(name);
	}

	/**
	 * Spring picks between the two Queue beans by matching the parameter name to the bean name, so
	 * renaming either side breaks this injection.
	 */
	@Bean
	public Binding kafkaListenerCreateBinding(Queue kafkaListenerCreateQueue, DirectExchange trackingExchange, @Value("${rabbitmq.create.routing.key}") String routingKey) {
		return BindingBuilder.bind(kafkaListenerCreateQueue).to(trackingExchange).with(routingKey);
	}

	@Bean
	public Binding kafkaListenerDeleteBinding(Queue kafkaListenerDeleteQueue, DirectExchange trackingExchange, @Value("${rabbitmq.delete.routing.key}") String routingKey) {
		return BindingBuilder.bind(kafkaListenerDeleteQueue).to(trackingExchange).with(routingKey);
	}

	/**
	 * JSON bodies in and out: listeners receive org.json.simple.JSONObject (a Map, numbers as
	 * Integer), sendMessage writes the JSONObject as JSON.
	 */
	@Bean
	public MessageConverter jsonMessageConverter() {
		// Spring Boot applies a single MessageConverter bean to both the RabbitTemplate and the
		// listener containers.
		return new Jackson2JsonMessageConverter();
	}
}
