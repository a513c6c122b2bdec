/*
 * Supplies the thread pool behind Spring's @Async and @Scheduled work, and four empty string-keyed
 * maps of ScheduledFuture handles that other beans can inject to look up and cancel scheduled
 * tasks. The async executor and the scheduled-task registrar each call threadPoolTaskScheduler(),
 * which is not itself a bean.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub.config;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledFuture;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class SchedulerConfig implements AsyncConfigurer, SchedulingConfigurer{
	
	public ThreadPoolTaskScheduler threadPoolTaskScheduler(){
		ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
		scheduler.setPoolSize(Runtime.getRuntime().availableProcessors() * 2); // 스케줄러 쓰레드풀의 스레드 개수를 2배로 함.
		scheduler.setThreadNamePrefix("IITP-FDT-SCHD-"); // 작업자 스레드의 prefix를 IITP-FDT-SCHD-로 설정
		scheduler.initialize(); // 작업자 스레드 초기화
		return scheduler;
	}
	
	@Override
	public Executor getAsyncExecutor(){
		return threadPoolTaskScheduler();
	}
	
	@Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar){
        taskRegistrar.setTaskScheduler(threadPoolTaskScheduler());
    }
	
	/**
	 * Each map bean is a separate singleton, so all classes that inject the same one share its
	 * entries.
	 */
	@Bean
	public HashMap<String, ScheduledFuture> eventScheduledFutureInfo() {
		return new HashMap<String, ScheduledFuture>();
	}
	
	@Bean
	public HashMap<String, ScheduledFuture> dataScheduledFutureInfo() {
		return new HashMap<String, ScheduledFuture>();
	}
	
	@Bean
	public HashMap<String, ScheduledFuture> eventEndDateScheduledFutureInfo() {
		return new HashMap<String, ScheduledFuture>();
	}
	
	@Bean
	public HashMap<String, ScheduledFuture> dataEndDateScheduledFutureInfo() {
		return new HashMap<String, ScheduledFuture>();
	}
}
