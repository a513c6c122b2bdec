/*
 * Starts the Spring Boot application that consumes tracking data from Kafka. It turns on
 * scheduling and scans the whole iitp.federatedTwins.DtEvtTracking package for components, so
 * beans in sibling packages are wired in too. MapperScan registers only interfaces in that package
 * that carry the MyBatis @Mapper annotation.
 */
package iitp.federatedTwins.DtEvtTracking.trackDataSub;

import org.apache.ibatis.annotations.Mapper;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.scheduling.annotation.EnableScheduling;

@EnableScheduling
@SpringBootApplication(scanBasePackages = {"iitp.federatedTwins.DtEvtTracking"})
@ComponentScan(basePackages = {"iitp.federatedTwins.DtEvtTracking"})
@MapperScan(basePackages = {"iitp.federatedTwins.DtEvtTracking"}, annotationClass = Mapper.class)
public class TrackingDataSubscriberApplication {



	/**
	* 응답 결과 및 트래킹 수행계획 추출 데이터  Consumer App Launch
	* @param args
	*/
	public static void main(String[] args) {

		SpringApplication.run(TrackingDataSubscriberApplication.class, args);
	}



	


}
