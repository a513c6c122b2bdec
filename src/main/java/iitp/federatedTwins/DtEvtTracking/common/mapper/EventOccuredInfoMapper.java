/*
 * Inserts detector events and counts them. getEventOccuredCnt takes its filter values as a
 * key-value map rather than as a typed object.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.EventOccuredInfo;

import java.util.HashMap;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/EventOccuredInfoMapper.xml; the insert sets eventOccuredId.
 */
@Mapper
public interface EventOccuredInfoMapper {
	public int insertEventOccured(EventOccuredInfo info);

	public int getEventOccuredCnt(HashMap<String, Object> param);
}
