-- Maps each frame to the cluster types it is triggered on, and to the ID of its frame in the new model.
#Query
@Query=create temp table [tmp:FrameCommClstTypeMap] (ID_Frame integer, ID_V2Frame integer, CommunicationCluster_Type text)
