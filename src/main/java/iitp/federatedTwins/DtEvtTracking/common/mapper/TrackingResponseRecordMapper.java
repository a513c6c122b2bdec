/*
 * Stores received Kafka records with one call per list. Reads them back by a map of filters as
 * rows, as a count, or as the single row tied to the maximum id.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingResponseRecord;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/TrackingResponseRecordMapper.xml.
 */
@Mapper
public interface TrackingResponseRecordMapper {
	public int insertResponseRecordList(List<TrackingResponseRecord> list);

	public List<TrackingResponseRecord> getResponseRecord(HashMap<String, Object> param);

	public int getResponseRecordCnt(HashMap<String, Object> param);

	public TrackingResponseRecord getResponseRecordMaxIdInfo(HashMap<String, Object> param);
}
