package lorlara.tresos.tdbupgradev1v2.commands.custom;

import lorlara.tresos.lib2.api.log.APIOperationStatus;
import lorlara.tresos.tdbupgradev1v2.commands.AbstractSQLOperation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * For each system, groups network-management clusters that share an ECU, directly or through other
 * clusters. Each group whose members have equal coupling parameters gets one coupling row plus one
 * reference row per member. FlexRay and CAN clusters are grouped separately.
 */
public class ClusterCouplingWriter extends AbstractSQLOperation {
    
    /**
     * Translates FrNmPduScheduleVariant attribute values into the literals written to
     * nmScheduleVariant. Any other value maps to null.
     */
    private static final LinkedHashMap<String, String> FR_SCHED_VARIANT_MAP ;
    /**
     * nodes holds ECU ids. Two clusters count as directly coupled when they share at least one
     * ECU.
     */
    private abstract class NmCluster {
        private LinkedHashSet<Long> nodes = new LinkedHashSet<Long>();
        public final long ID;
        NmCluster(long ID) {
            this.ID = ID;
        }
        /**
         * Checks direct coupling only. The transitive closure is built in
         * getCoupledClustersForClusters.
         */
        public boolean isCoupledTo(NmCluster otherCluster) {
            for (Long node: nodes) {
                if (otherCluster.nodes.contains(node)) {
                    return true;
                }
            }
            return false;
        }
        public void addNode(Long id) {
            nodes.add(id);
        }
        /**
         * 
         * @param otherCluster (assert : otherCluster not null)
         * @return true if coupling params are equal for both clusters
         */
        public abstract boolean haveEqualCouplingParams(NmCluster otherCluster);
    }
    
    private class FlexRayNmCluster extends NmCluster {
        /**
         * -1 means the attribute is missing or not an integer, and such values are written as
         * NULL. Equality compares -1 like any other value, so two clusters that both lack an
         * attribute count as equal.
         */
        public final long controlBitVectorEnabled;
        public final String scheduleVariant;
        public final long dataDisabled;
        public FlexRayNmCluster(long ID, long controlBitVectorEnabled, String scheduleVariant, long dataDisabled) {
            super(ID);
            this.controlBitVectorEnabled = controlBitVectorEnabled;
            this.scheduleVariant = scheduleVariant;
            this.dataDisabled = dataDisabled;
        }
        private boolean haveSameScheduleVariant(FlexRayNmCluster otherCluster) {
            if (scheduleVariant==null) {
                return otherCluster.scheduleVariant==null;
            }
            return scheduleVariant.equals(otherCluster.scheduleVariant);
        }
        @Override
        public boolean haveEqualCouplingParams(NmCluster otherCluster) {
            // A cluster of another type never has equal parameters, so a mixed group would get no
            // coupling.
            if (!(otherCluster instanceof FlexRayNmCluster)) {
                return false;
            }
            FlexRayNmCluster o = (FlexRayNmCluster)otherCluster;
            return controlBitVectorEnabled==o.controlBitVectorEnabled && dataDisabled == o.dataDisabled && haveSameScheduleVariant(o);
        }
    }
    
    private class CanNmCluster extends NmCluster {
        public final long busLoadReductionEnabled;
        public final long immediateRestartEnabled;
        public CanNmCluster(long ID, long busLoadReductionEnabled, long immediateRestartEnabled) {
            super(ID);
            this.busLoadReductionEnabled = busLoadReductionEnabled;
            this.immediateRestartEnabled = immediateRestartEnabled;
        }
        @Override
        public boolean haveEqualCouplingParams(NmCluster otherCluster) {
            if (!(otherCluster instanceof CanNmCluster)) {
                return false;
            }
            CanNmCluster o = (CanNmCluster)otherCluster;
            return busLoadReductionEnabled==o.busLoadReductionEnabled && immediateRestartEnabled == o.immediateRestartEnabled;
        }
    }
    

    static {
        FR_SCHED_VARIANT_MAP = new LinkedHashMap<String,String>();
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_1","SCHEDULEVARIANT1");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_2","SCHEDULEVARIANT2");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_3","SCHEDULEVARIANT3");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_4","SCHEDULEVARIANT4");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_5","SCHEDULEVARIANT5");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_6","SCHEDULEVARIANT6");
        FR_SCHED_VARIANT_MAP.put("SCHEDULE_VARIANT_7","SCHEDULEVARIANT7");
    }
    
    public ClusterCouplingWriter(String fileName, int lineNumber) {
        super(fileName, lineNumber);
    }

    @Override
    public APIOperationStatus doExecuteSQL(Connection conn) throws SQLException {
        LinkedList<Long> systemsIds = getSystems(conn);
        for (Long systemId : systemsIds) {
            // FlexRay
            LinkedHashMap<Long, NmCluster> flexRayClusters = getFlexRayClusters(conn, systemId);
            // The ECU query covers clusters of every system, and containsKey keeps only the
            // clusters of this system.
            addECUsToFlexRayClusters(flexRayClusters,conn);            
            LinkedList<LinkedList<NmCluster>> disjointFlexRayClusterLists = getDisjointClusterLists(flexRayClusters);
            writeFlexRayClusterCouplings(disjointFlexRayClusterLists,conn,systemId);
            
            // CAN
            LinkedHashMap<Long, NmCluster> canClusters = getCanClusters(conn, systemId);
            addECUsToCanClusters(canClusters,conn);
            LinkedList<LinkedList<NmCluster>> disjointCanClusterLists = getDisjointClusterLists(canClusters);
            writeCanClusterCouplings(disjointCanClusterLists, conn, systemId);
        }
        return APIOperationStatus.getOkStatus();
    }

    private void writeCanClusterCouplings(LinkedList<LinkedList<NmCluster>> disjointCanClusterLists,
            Connection conn, Long systemId) throws SQLException {
        
     // CanNmClusterCoupling
        String queryAddClstCoupling = 
            "insert into SYS2_NmClusterCoupling ("+
            "   NmClusterCoupling_Type," + 
            "   NmClusterCoupling_NmConfig_ID," + 
            "   nmBusloadReductionEnabled,"+ 
            "   nmImmediateRestartEnabled"+ 
            ") values ("+ 
            "   'CanNmClusterCoupling', "+
            " ?, "+
            " ?, "+
            " ?"+
            ");";

        String queryAddCouplingRefs = 
            "insert into REF2_CanNmClusterCoupling_coupledCluster ("+
            " ID,"+
            " CanNmClusterCoupling_CoupledCluster_ID "+
            ") values ("+
            "?, "+
            "?"+
            ");";
        PreparedStatement pstmntCoupling = getPreparedStatement(conn,queryAddClstCoupling);
        PreparedStatement pstmntCouplingRefs = getPreparedStatement(conn,queryAddCouplingRefs);

        
        for (LinkedList<NmCluster> coupledClusters : disjointCanClusterLists) {
            // A group with any differing parameter is skipped entirely. A single-cluster group
            // always passes and gets its own coupling row.
            if (!haveEqualCouplingParams(coupledClusters)) {
                continue;
            }            
            
            // All members have equal parameters, so the first one stands for the whole group.
            NmCluster ref = coupledClusters.get(0);
            if (!(ref instanceof CanNmCluster)) {
                continue;
            }
            CanNmCluster refClst = (CanNmCluster)ref; 
            pstmntCoupling.setLong(1, systemId);

            // A negative value means "not set" (missing, NULL or unparsable) and is written as
            // NULL.
            if (refClst.busLoadReductionEnabled >= 0) {
                pstmntCoupling.setLong(2, refClst.busLoadReductionEnabled);
            } else {
                pstmntCoupling.setNull(2,Types.INTEGER);
            }
             
            if (refClst.immediateRestartEnabled >= 0) {
                pstmntCoupling.setLong(3, refClst.immediateRestartEnabled);
            } else {
                pstmntCoupling.setNull(3,Types.INTEGER);
            }
            
            pstmntCoupling.execute();
            
            long elementId = -1;
            // If no key comes back, elementId stays -1: the coupling row remains, but no reference
            // rows are written.
            ResultSet rskey = getGeneratedKeys(pstmntCoupling);
            if (rskey.next()) {
                elementId = rskey.getLong(1);
            }
            if (elementId >= 0) {
                for (NmCluster clst : coupledClusters) {
                    pstmntCouplingRefs.setLong(1, elementId);
                    pstmntCouplingRefs.setLong(2, clst.ID);
                    pstmntCouplingRefs.execute();
                }
            }
        }
    }

    private LinkedList<Long> getSystems(Connection conn) throws SQLException {
        LinkedList<Long> ret = new LinkedList<Long>();
        Statement stmntGetSystems = getStatement(conn);
        ResultSet rs = stmntGetSystems.executeQuery("select ID from SYS_System;");
        while (rs.next()) {
            Long idSys = safeGetLong(rs, 1);
            ret.add(idSys);
        }
        return ret;
    }

    private void writeFlexRayClusterCouplings(LinkedList<LinkedList<NmCluster>> disjointClusterLists, Connection conn, long systemId) throws SQLException {
        // FlexrayNmClusterCoupling
        String queryAddClstCoupling = 
            "insert into SYS2_NmClusterCoupling ("+                                        
            "  NmClusterCoupling_Type," + 
            "   NmClusterCoupling_NmConfig_ID," + 
            "   nmScheduleVariant,"    + 
            "   nmControlBitVectorEnabled,"    + 
            "   nmDataDisabled"+                                         
            ") values ("+ 
            "  'FlexrayNmClusterCoupling', "    + 
            " ?, "+                     
            " ?, "+ 
            " ?, "+ 
            " ?"+ 
            ");";
        String queryAddCouplingRefs = 
            "insert into REF2_FlexrayNmClusterCoupling_coupledCluster ("+
            " ID,"+                                      
            " FlexrayNmClusterCoupling_CoupledCluster_ID " +
            ") values (?, ?);" ;
        PreparedStatement pstmntCoupling = getPreparedStatement(conn,queryAddClstCoupling);
        PreparedStatement pstmntCouplingRefs = getPreparedStatement(conn,queryAddCouplingRefs);
        
        
        
        for (LinkedList<NmCluster> coupledClusters : disjointClusterLists) {
            if (!haveEqualCouplingParams(coupledClusters)) {
                continue;
            }
            
            NmCluster ref = coupledClusters.get(0);
            if (!(ref instanceof FlexRayNmCluster)) {
                continue;
            }
            FlexRayNmCluster refClst = (FlexRayNmCluster)ref; 
            pstmntCoupling.setLong(1, systemId);
            String schedVarSysModel = getScheduleVariantSysModel(refClst.scheduleVariant);
             
            // A null variant is written as NULL. A non-null variant missing from the map also
            // reaches setString as null.
            if (refClst.scheduleVariant != null) {
                pstmntCoupling.setString(2, schedVarSysModel);
            } else {
                pstmntCoupling.setNull(2,Types.VARCHAR);
            }
             
            if (refClst.controlBitVectorEnabled >= 0) {
                pstmntCoupling.setLong(3, refClst.controlBitVectorEnabled);
            } else {
                pstmntCoupling.setNull(3,Types.INTEGER);
            }
            
            if (refClst.dataDisabled >= 0) {
                pstmntCoupling.setLong(4, refClst.dataDisabled);
            } else {
                pstmntCoupling.setNull(4,Types.INTEGER);
            }
            pstmntCoupling.execute();
            
            long elementId =-1;
            ResultSet rskey = getGeneratedKeys(pstmntCoupling);
            if(rskey.next()){
                elementId = rskey.getLong(1);
            }

            if(elementId >= 0){
                for (NmCluster clst : coupledClusters) {                    

                    pstmntCouplingRefs.setLong(1, elementId);
                    pstmntCouplingRefs.setLong(2, clst.ID);
                    pstmntCouplingRefs.execute();
                }
            }

        }
    }

    /**
     * Returns null for null and for any value that is not a key, e.g. "SCHEDULE_VARIANT_2" becomes
     * "SCHEDULEVARIANT2", while "2" becomes null.
     */
    private String getScheduleVariantSysModel(String scheduleVariant) {
        // translate SCHEDULE_VARIANT_1 -> SCHEDULEVARIANT1 ...
        if(FR_SCHED_VARIANT_MAP.containsKey(scheduleVariant)){
            return FR_SCHED_VARIANT_MAP.get(scheduleVariant);
        }
        return null;
    }

    /**
     * Precondition: the list is not empty, because get(0) throws otherwise. Lists from
     * getDisjointClusterLists always contain at least their seed cluster.
     */
    private boolean haveEqualCouplingParams(LinkedList<NmCluster> coupledClusters) {
        NmCluster refClst = coupledClusters.get(0);
        for (int idx=1; idx <  coupledClusters.size(); ++idx) {
            if (!refClst.haveEqualCouplingParams(coupledClusters.get(idx))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits the clusters into connected components of the shared-ECU relation, in map insertion
     * order. Example: A shares an ECU with B and B with C, while D shares none, giving
     * [[A,B,C],[D]]. Each pass removes at least its seed, so the loop ends.
     */
    private LinkedList<LinkedList<NmCluster>> getDisjointClusterLists(LinkedHashMap<Long, NmCluster> allNmClusters) {
        LinkedList<LinkedList<NmCluster>> ret = new LinkedList<LinkedList<NmCluster>>();
        LinkedList<NmCluster> remainingClsts = new LinkedList<NmCluster>(allNmClusters.values());
        while (remainingClsts.size()>0) {
            NmCluster clst = remainingClsts.get(0);
            LinkedList<NmCluster> coupledClsts = getCoupledClustersForCluster(clst,allNmClusters);
            ret.add(coupledClsts);
            remainingClsts.removeAll(coupledClsts);
        }
        return ret;
    }

    private LinkedList<NmCluster> getCoupledClustersForCluster(NmCluster clst,LinkedHashMap<Long, NmCluster> allNmClusters) {
        LinkedList<NmCluster> clsts  = new LinkedList<NmCluster>();
        clsts.add(clst);
        return getCoupledClustersForClusters(clsts,allNmClusters);
    }

    /**
     * Adds every outside cluster coupled to any member, then repeats until a round adds nothing.
     * Each recursive round adds at least one new cluster, so the depth is bounded by the cluster
     * count. The passed list is modified and returned.
     */
    private LinkedList<NmCluster> getCoupledClustersForClusters(LinkedList<NmCluster> clsts,LinkedHashMap<Long, NmCluster> allNmClusters) {
        boolean foundCoupled = false;
        LinkedList<NmCluster> otherClusters = new LinkedList<NmCluster>(allNmClusters.values());
        LinkedList<NmCluster> clstsToAdd = new LinkedList<NmCluster>();
        otherClusters.removeAll(clsts);
        
        for (NmCluster srcClst : clsts) {
            for (NmCluster otherClst : otherClusters) {
                // The contains check stops one outside cluster from being added twice when several
                // members couple to it.
                if (srcClst.isCoupledTo(otherClst) && !clstsToAdd.contains(otherClst)) {
                    clstsToAdd.add(otherClst);
                    foundCoupled = true;
                }
            }
        }
        
        if (foundCoupled) {
            clsts.addAll(clstsToAdd);
            return getCoupledClustersForClusters(clsts, allNmClusters);
        }
        
        return clsts;
    }

    private LinkedHashMap<Long, NmCluster> getFlexRayClusters(Connection conn, Long system) throws SQLException {
        // The left outer joins keep clusters that lack an attribute, with a NULL value that
        // becomes -1. The system id is inserted into the SQL text.
        String queryGetFlexRayClusters = 
            "select distinct clst.ID, " +
            "attrControlBitVectorEnabled.value, " +
            "attrScheduleVariant.value, " +
            "attrdataDisabled.value " +
            "from SYS_CommunicationCluster clst, REF_System_communicationCluster ref " +
            "left outer join System.MAN_CustomAttributes attrControlBitVectorEnabled on attrControlBitVectorEnabled.class = 'FlexrayCluster' and attrControlBitVectorEnabled.class_ID = clst.ID and attrControlBitVectorEnabled.name = 'FrNmControlBitVectorEnabled' " +
            "left outer join System.MAN_CustomAttributes attrScheduleVariant on attrScheduleVariant.class = 'FlexrayCluster' and attrScheduleVariant.class_ID = clst.ID and attrScheduleVariant.name = 'FrNmPduScheduleVariant' " +
            "left outer join System.MAN_CustomAttributes attrdataDisabled on attrdataDisabled.class = 'FlexrayCluster' and attrdataDisabled.class_ID = clst.ID and attrdataDisabled.name = 'FrNmNmDataDisabled' "+
            "where clst.CommunicationCluster_Type = 'FlexrayCluster' " +
            "and clst.ID = ref.System_CommunicationCluster_ID and ref.ID = "+ system.toString() + ";";
        
        LinkedHashMap<Long,NmCluster> ret = new LinkedHashMap<Long, NmCluster>();
        Statement stmntGetFlexRayClusters = getStatement(conn);
        ResultSet rs = stmntGetFlexRayClusters.executeQuery(queryGetFlexRayClusters);
        while (rs.next()) {
            Long id = safeGetLong(rs, 1);
            long attrCBVEnabled = getLongFromString(rs.getString(2));
            String attrScheduleVariant = rs.getString(3);
            long attrDataDisabled = getLongFromString(rs.getString(4));
            
            FlexRayNmCluster clst = new FlexRayNmCluster(id, attrCBVEnabled, attrScheduleVariant, attrDataDisabled); 
            ret.put(id, clst);
        }
        return ret;
    }

    private void addECUsToFlexRayClusters(LinkedHashMap<Long, NmCluster> flexRayClusters, Connection conn) throws SQLException {
        String queryGetEcus  
            = "select distinct clst.ID, conn.EcuInstance_Connector_ID " +
            "from SYS_CommunicationCluster clst, SYS_CommunicationConnector conn, SYS_PhysicalChannel ch " +
            "where clst.CommunicationCluster_Type = 'FlexrayCluster' " +
            "and ch.CommunicationCluster_PhysicalChannel_ID = clst.ID " +
            "and conn.CommunicationConnector_Channel_ID = ch.ID; " ;
        
        
        Statement stmntGetEcus = getStatement(conn);
        ResultSet rs = stmntGetEcus.executeQuery(queryGetEcus);
        while (rs.next()) {
            Long idClst = safeGetLong(rs, 1);
            Long idEcu  = safeGetLong(rs, 2);
            
            if (flexRayClusters.containsKey(idClst)) {
                flexRayClusters.get(idClst).addNode(idEcu);
            }
        }
    }

    private LinkedHashMap<Long, NmCluster> getCanClusters(Connection conn, Long system) throws SQLException {
        // The CAN bus-load flag comes from a cluster column, while immediate restart comes from a
        // custom attribute.
        String queryGetCanClusters = 
            "select distinct clst.ID, " +
            "attrImmediateRestartEnabled.value, " +
            "clst.nmBusLoadReductionEnabled " +
            "from SYS_CommunicationCluster clst, REF_System_communicationCluster ref " +
            "left outer join System.MAN_CustomAttributes attrImmediateRestartEnabled on attrImmediateRestartEnabled.class = 'CanCluster' and attrImmediateRestartEnabled.class_ID = clst.ID and attrImmediateRestartEnabled.name = 'CanNmImmediateRestartEnabled' " +
            "where clst.CommunicationCluster_Type = 'CanCluster' " +
            "and clst.ID = ref.System_CommunicationCluster_ID and ref.ID = "+ system.toString() + ";";
        
        LinkedHashMap<Long,NmCluster> ret = new LinkedHashMap<Long, NmCluster>();
        Statement stmntGetCanClusters = getStatement(conn);
        ResultSet rs = stmntGetCanClusters.executeQuery(queryGetCanClusters);
        while (rs.next()) {
            Long id = safeGetLong(rs, 1);
            long attrImmediateRestartEnabled = getLongFromString(rs.getString(2));
            Long nmBusLoadReductionEnabled = safeGetLong(rs, 3);
            
            // A NULL column maps to -1, the same "not set" marker that getLongFromString uses.
            CanNmCluster clst = new CanNmCluster(id, ((nmBusLoadReductionEnabled==null)?-1:nmBusLoadReductionEnabled), attrImmediateRestartEnabled); 
            ret.put(id, clst);
        }
        return ret;
    }

    private void addECUsToCanClusters(LinkedHashMap<Long, NmCluster> canNmClusters, Connection conn) throws SQLException {
        String queryGetEcus  
        = "select distinct clst.ID, conn.EcuInstance_Connector_ID " +
        "from SYS_CommunicationCluster clst, SYS_CommunicationConnector conn, SYS_PhysicalChannel ch " +
        "where clst.CommunicationCluster_Type = 'CanCluster' " +
        "and ch.CommunicationCluster_PhysicalChannel_ID = clst.ID " +
        "and conn.CommunicationConnector_Channel_ID = ch.ID; " ;
        
        Statement stmntGetEcus = getStatement(conn);
        ResultSet rs = stmntGetEcus.executeQuery(queryGetEcus);
        while (rs.next()) {
            Long idClst = safeGetLong(rs, 1);
            Long idEcu  = safeGetLong(rs, 2);
            
            if (canNmClusters.containsKey(idClst)) {
                canNmClusters.get(idClst).addNode(idEcu);
            }
        }
    }

    /**
     * Returns -1 for null or for text that is not a decimal integer, e.g. "1" gives 1 and "true"
     * gives -1. Callers treat negatives as "not set".
     */
    private long getLongFromString(String attrString) {
        long ret = -1;
        if (attrString != null) {
            try {
                ret = Long.valueOf(attrString);
            } catch (NumberFormatException ex) {}
        }
        return ret;
    }
    
}
