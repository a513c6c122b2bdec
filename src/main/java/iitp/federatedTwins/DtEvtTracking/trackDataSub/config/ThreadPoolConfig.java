/*
 * Declares executors and HTTP clients: a bounded task executor, two scheduled executors and three
 * HTTP beans, which are a standalone pooled connection manager, a minimal client, and a pooled
 * client with its own timeouts. Several beans share a type, so each carries an explicit name in
 * @Bean.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.config;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.core5.util.TimeValue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
public class ThreadPoolConfig {
	
	@Bean(name = "trackingTaskExecutor")
	public ThreadPoolTaskExecutor trackingTaskExecutor() {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		// Tasks first run on up to 100 core threads, then wait in the 100-slot queue; only when
		// that queue is full does the pool grow toward 200 threads, and once 200 threads are busy
		// and the queue is full, CallerRunsPolicy runs the task on the submitting thread instead
		// of rejecting it.
		executor.setCorePoolSize(100);
		executor.setMaxPoolSize(200);
		executor.setQueueCapacity(100);
		// On shutdown, queued and running tasks get up to 30 seconds to finish.
		executor.setWaitForTasksToCompleteOnShutdown(true);
		executor.setAwaitTerminationSeconds(30);
		executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
		executor.setThreadNamePrefix("Http-Task-");
		executor.initialize();
		return executor;
	}
	
	@Bean(name = "scheduledTrackingTaskExecutor")
	public ScheduledThreadPoolExecutor threadPoolIntervalTaskScheduler() {
		ScheduledThreadPoolExecutor scheduler = new	ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
		// The core size of 100 replaces the processor-based size passed to the constructor.
		scheduler.setCorePoolSize(100);
		scheduler.setMaximumPoolSize(200);
	    return scheduler;
	}

	@Bean(name = "scheduledEndDateTaskExecutor")
	public ScheduledThreadPoolExecutor threadPoolIntervalEndDateScheduler() {
		ScheduledThreadPoolExecutor scheduler = new	ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());
		scheduler.setCorePoolSize(100);
		scheduler.setMaximumPoolSize(200);
	    return scheduler;
	}
	
	
	@Bean(name = "poolHttpClientConnManager")
	public PoolingHttpClientConnectionManager poolHttpClientConnectManager() {		
		PoolingHttpClientConnectionManager httpCnnMananger = new PoolingHttpClientConnectionManager();
		httpCnnMananger.setMaxTotal(100);
		httpCnnMananger.setDefaultMaxPerRoute(10);
		
		return httpCnnMananger;
	}
	 
	
	@Bean(name = "defaultHttpClient")
	public HttpClient defaultHttpClient() {
		
		HttpClient httpClient = HttpClients.createMinimal();
		
		return httpClient;
	}
	
	
	@Bean(name="poolHttpClient")
	public CloseableHttpClient poolHttpClient() {	
	        
		// This client builds its own connection manager rather than using the
		// poolHttpClientConnManager bean; pooled connections idle for more than 20 seconds are
		// checked before reuse.
		PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
		//Set max total connection to 100
		cm.setMaxTotal(100);
		//Set default max connection per route to 10
		cm.setDefaultMaxPerRoute(10);
		cm.setValidateAfterInactivity(TimeValue.ofMilliseconds(20000));
 
		int connTimeOut = 3; // 3sec
		int requestTimeOut = 3; // 3sec
		// Both limits work out to 3 * 1000 = 3000 ms.
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(connTimeOut * 1000, TimeUnit.MILLISECONDS) // 서버와의 연결을 맺는 timeout설정
				.setConnectionRequestTimeout(requestTimeOut * 1000, TimeUnit.MILLISECONDS) // connection pool에서 connection을 가져오는 timeout 설정
				.build();
		
		return HttpClientBuilder.create()
				.setDefaultRequestConfig(requestConfig)
				.setConnectionManager(cm)
				.build();
	}
	
}
