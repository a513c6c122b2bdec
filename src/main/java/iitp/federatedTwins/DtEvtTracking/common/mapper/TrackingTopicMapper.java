/*
 * Lists, fetches and deletes tracking_topic_info rows by map parameters. The delete test waits for
 * this table to empty before it checks the cancelled schedules.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingTopicInfo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/TrackingTopicMapper.xml.
 */
@Mapper
public interface TrackingTopicMapper {
	public List<TrackingTopicInfo> getTopicList(HashMap<String, Object> param);

	public TrackingTopicInfo getTopicInfo(HashMap<String, Object> param);

	public int deleteTopic(HashMap<String, Object> param);
}
