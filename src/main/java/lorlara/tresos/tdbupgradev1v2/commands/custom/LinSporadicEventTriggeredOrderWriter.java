/*
 * Copies the substitution links of LIN event-triggered and sporadic frames from the V1 reference
 * table into two V2 reference tables. The rows are written in an order taken from each
 * substituting frame's 'substitutedFrames' custom attribute. transferOrderedRelationships runs one
 * pass per frame kind. Each pass queries pairs of V2 frame IDs through the temporary frame map,
 * groups them per substituting frame in getOrderedRelationList, sorts each group in
 * getOrderedUncondFrms and inserts the pairs in that order. A short-name-to-V2-ID map of all LIN
 * frames is built once and shared by both passes for resolving the names in the attribute.
 */
package lorlara.tresos.tdbupgradev1v2.commands.custom;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.lib2.api.util.Pair;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public class LinSporadicEventTriggeredOrderWriter extends AbstractSQLOperation {

	public LinSporadicEventTriggeredOrderWriter(String fileName, int lineNumber) {
		super(fileName, lineNumber);
	}

	@Override
	public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
		transferOrderedRelationships(conn);
		return APIOperationStatus.getOkStatus();
	}
	
	/** Returns a map that maps the short name to to V2 Frame ID for all LIN frames
	 * @param conn the connection object to get an sql context
	 * @return a map of all shortnames to Ids
	 */
	private LinkedHashMap<String, Long> getFrameNameToIdMap(Connection conn) throws SQLException {
		final String getFrames =
				"select map.ID_V2Frame, f.shortName from SYS_Frame f, [tmp:FrameCommClstTypeMap] map " +
				"where map.ID_Frame = f.ID and map.CommunicationCluster_Type = 'LinCluster';";
		// Rows with a null short name are skipped. When two LIN frames share a short name, the row
		// read last wins, since put replaces the earlier ID.
		LinkedHashMap<String, Long> ret = new LinkedHashMap<String, Long>();
		Statement stmntGetFrms = getStatement(conn);
		ResultSet rs = stmntGetFrms.executeQuery(getFrames);
		while(rs.next()) {
			Long id = safeGetLong(rs, 1);
			String name = rs.getString(2);
			if(name != null) {
				ret.put(name, id);
			}
		}
		return ret;
	}

	private void transferOrderedRelationships(Connection conn) throws SQLException {
		// Yields one row per substitution link: the event-triggered frame's V2 ID, then the
		// substituted frame's V2 ID. Both are found through map rows of type 'LinCluster', so
		// links touching frames without such a row are dropped.
		final String queryGetEventTriggeredSubstFrms =
			"select "+
			"  mapev.ID_V2Frame, "+
			"  mapuc.ID_V2Frame "+
			"from "+
			"  REF_SubstitutionFrame_substitutedFrame ref, "+
			"  SYS_Frame frm, "+
			"  [tmp:FrameCommClstTypeMap] mapev, "+
			"  [tmp:FrameCommClstTypeMap] mapuc "+
			"where "+
			"  ref.ID = frm.ID and "+
			"  frm.substitutionType = 'EVENTTRIGGERED' and "+
			"  mapev.CommunicationCluster_Type = 'LinCluster' and "+
			"  mapev.ID_Frame = ref.ID and "+
			"  mapuc.CommunicationCluster_Type = 'LinCluster' and "+
			"  mapuc.ID_Frame = ref.SubstitutionFrame_SubstitutedFrame_ID; ";

		final String queryInsertEventTriggeredSubstFrms =
			"insert into REF2_LinEventTriggeredFrame_linUnconditionalFrame "+
			"         ( ID, LinEventTriggeredFrame_LinUnconditionalFrame_ID) VALUES "+
			"  ( ?, " +
			" ?)";	
		
		final String queryGetSporadicSubstFrms =
			"select "+
			"  mapsp.ID_V2Frame, "+
			"  mapuc.ID_V2Frame "+
			"from "+
			"  REF_SubstitutionFrame_substitutedFrame ref, "+
			"  SYS_Frame frm, "+
			"  [tmp:FrameCommClstTypeMap] mapsp, "+
			"  [tmp:FrameCommClstTypeMap] mapuc "+
			"where "+
			"  ref.ID = frm.ID and "+
			"  frm.substitutionType = 'SPORADIC' and "+
			"  mapsp.CommunicationCluster_Type = 'LinCluster' and "+
			"  mapsp.ID_Frame = ref.ID and "+
			"  mapuc.CommunicationCluster_Type = 'LinCluster' and "+
			"  mapuc.ID_Frame = ref.SubstitutionFrame_SubstitutedFrame_ID; ";

		final String queryInsertSporadicSubstFrms =
			"insert into REF2_LinSporadicFrame_substitutedFrame "+
			"         ( ID, LinSporadicFrame_SubstitutedFrame_ID) VALUES "+
			"  ( ?, " +
			" ?)";		
		
		Statement stmntGetEventTriggeredSubstFrms = getStatement(conn);
		ResultSet rs = stmntGetEventTriggeredSubstFrms.executeQuery(queryGetEventTriggeredSubstFrms);
		// Built once here and reused unchanged by the sporadic pass below.
		LinkedHashMap<String, Long> frameNameToIdMap = getFrameNameToIdMap(conn);
		LinkedList<Pair<Long, Long>> outEventTriggered = getOrderedRelationList(conn, rs, frameNameToIdMap);
		PreparedStatement pstmntInsertEventTriggeredSubstFrms = getPreparedStatement(conn, queryInsertEventTriggeredSubstFrms);
		// Each pair becomes one row, with the substituting frame in ID and the substituted frame
		// in the second column. Rows go in the list's order, which keeps the attribute order
		// within each substituting frame.
		for(Pair<Long, Long> item : outEventTriggered) {
			safeSetLong(pstmntInsertEventTriggeredSubstFrms, 1, item.getFirst());
			safeSetLong(pstmntInsertEventTriggeredSubstFrms, 2, item.getLast());
			pstmntInsertEventTriggeredSubstFrms.execute();
		}		

		Statement stmntGetSporadicSubstFrms = getStatement(conn);
		// Reuses rs for the sporadic query. The sporadic links go through the same grouping and
		// sorting as the event-triggered ones.
		rs = stmntGetSporadicSubstFrms.executeQuery(queryGetSporadicSubstFrms);
		LinkedList<Pair<Long, Long>> outSporadic = getOrderedRelationList(conn, rs, frameNameToIdMap);
		PreparedStatement pstmntInsertSporadicSubstFrms = getPreparedStatement(conn, queryInsertSporadicSubstFrms);
		for(Pair<Long, Long> item : outSporadic) {
			safeSetLong(pstmntInsertSporadicSubstFrms, 1, item.getFirst());
			safeSetLong(pstmntInsertSporadicSubstFrms, 2, item.getLast());
			pstmntInsertSporadicSubstFrms.execute();
		}		
	}

	/**
	 * Groups the rows by column 1 in first-seen order, then expands each sorted group back into
	 * pairs. For example, rows (10,1),(11,3),(10,2) give {10:[1,2], 11:[3]}, and then pairs
	 * (10,1),(10,2),(11,3) if no attribute reorders them. Duplicate rows are kept as duplicate
	 * pairs.
	 */
	private LinkedList<Pair<Long, Long>> getOrderedRelationList(Connection conn, ResultSet rs, LinkedHashMap<String, Long> frameNameToIdMap) throws SQLException {
		LinkedHashMap<Long, LinkedList<Long>> relations = new LinkedHashMap<Long, LinkedList<Long>>();
		while(rs.next()) {
			// getLong returns 0 for SQL NULL, so a NULL ID reads as 0 here rather than as null.
			Long evSpFrmId = new Long(rs.getLong(1));
			Long uncondFrmId = new Long(rs.getLong(2));
			LinkedList<Long> uncondFrms = null;
			if(relations.containsKey(evSpFrmId)) {
				uncondFrms = relations.get(evSpFrmId);
			}else {
				uncondFrms = new LinkedList<Long>();
				relations.put(evSpFrmId, uncondFrms);
			}
			uncondFrms.add(uncondFrmId);			
		}
		LinkedList<Pair<Long, Long>> ret = new LinkedList<Pair<Long,Long>>();
		for(Long evSpFrmId : relations.keySet()) {
			LinkedList<Long> orderedUncondFrms = getOrderedUncondFrms(evSpFrmId, relations.get(evSpFrmId), conn, frameNameToIdMap);
			for(Long uncondFrm : orderedUncondFrms) {
				ret.add(new Pair<Long, Long>(evSpFrmId, uncondFrm));
			}
		}
		return ret;
	}

	/**
	 * Returns the frames sorted by their position in the comma-separated name list of the
	 * substituting frame's custom attribute. The frames come back in query order when there is no
	 * attribute row or its value is null.
	 */
	private LinkedList<Long> getOrderedUncondFrms(Long evSpFrmId, LinkedList<Long> unorderedFrms, Connection conn, LinkedHashMap<String, Long> frameNameToIdMap) throws SQLException {
		final String getCustomAttrOrderedFrms =
			"select value from System.MAN_CustomAttributes where class = 'SubstitutionFrame' and "+
			"    class_ID = (select ID_Frame from [tmp:FrameCommClstTypeMap] where ID_V2Frame = ?) and name = 'substitutedFrames';";
		// Sorts a copy, so the list held in the caller's relations map stays as read.
		LinkedList<Long> ret = new LinkedList<Long>(unorderedFrms);
		// The attribute belongs to the V1 frame, whose ID the map gives for the V2 frame ID.
		PreparedStatement stmntGetCustomAttrOrderedFrms = getPreparedStatement(conn, getCustomAttrOrderedFrms);
		stmntGetCustomAttrOrderedFrms.setLong(1, evSpFrmId);
		ResultSet rs = stmntGetCustomAttrOrderedFrms.executeQuery();
		// Only the first attribute row is used.
		if(rs.next()) {
			String value = rs.getString(1);
			if(value != null) {
				final LinkedHashMap<Long, Long> prioMap = new LinkedHashMap<Long, Long>();
				// prio rises only for names found in the LIN frame map, so unknown names leave no
				// gap. For "A, X, B" with X unknown, A gets 0 and B gets 1. A name listed twice
				// keeps its later position.
				long prio = 0;
				for(String uncondFrm : value.split(",")) {
					uncondFrm = uncondFrm.trim();
					Long idUncondFrm = frameNameToIdMap.get(uncondFrm);
					if(idUncondFrm != null) {
						prioMap.put(idUncondFrm, prio);
						prio++;
					}
				}
				// Collections.sort is stable. Listed frames come first by position, and unlisted
				// ones follow in their query order. For example, [7,5,9] with prio {5:0,7:1}
				// becomes [5,7,9].
				Collections.sort(ret, new Comparator<Long>() {

					@Override
					public int compare(Long first, Long second) {
						Long prio0 = prioMap.get(first);
						Long prio1 = prioMap.get(second);
						if((prio0 != null) && (prio1 != null)) {
							return (int)(prio0 - prio1);
						}else if((prio0 == null) && (prio1 == null)){
							return 0;
						}
						return (prio1 == null) ? -1 : 1;
							
					}					
				});
			}
		}
		return ret;
	}

}
