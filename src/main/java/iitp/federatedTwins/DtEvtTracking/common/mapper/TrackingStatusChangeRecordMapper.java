/*
 * Appends one history row per status change and looks a row up by map parameters. The tests count
 * these rows by change_status to learn a command's outcome.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingStatusChangeRecord;

import java.util.HashMap;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/TrackingStatusChangeRecordMapper.xml: the status history of requests.
 */
@Mapper
public interface TrackingStatusChangeRecordMapper {
	public TrackingStatusChangeRecord getTrackingStatusChangeHistoryInfo(HashMap<String, Object> param);

	public int insertTrackingStatusChangeHistory(TrackingStatusChangeRecord record);
}
