/*
 * Reads processes one at a time or as a list, and updates them, always by a map of parameters.
 * MyBatis fails a single-row lookup that matches more than one row.
 */
package iitp.federatedTwins.DtEvtTracking.common.mapper;

import iitp.federatedTwins.DtEvtTracking.common.dto.TrackingProcessInfo;

import java.util.HashMap;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * Statements in mapper/TrackingProcessInfoMapper.xml; map parameters filter only on the keys present.
 */
@Mapper
public interface TrackingProcessInfoMapper {
	public TrackingProcessInfo getTrackingProcessInfo(HashMap<String, Object> param);

	public int updateTrackingProcessByParam(HashMap<String, Object> param);

	public List<TrackingProcessInfo> getTrackingProcessList(HashMap<String, Object> param);
}
