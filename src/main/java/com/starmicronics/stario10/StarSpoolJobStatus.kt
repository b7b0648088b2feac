/*
 * Describes one spool job. All fields can be set only inside the module and start at zero, Unknown
 * or empty strings until filled in.
 */
package com.starmicronics.stario10

class StarSpoolJobStatus{
    var jobId: Int = 0
        internal set
    var elapsedTime: Int = 0
        internal set
    var jobState: SpoolJobState = SpoolJobState.Unknown
        internal set
    var jobReceivedInterface: SpoolJobReceivedInterface = SpoolJobReceivedInterface.Unknown
        internal set
    var appInfo: String = ""
        internal set
    var hostModel: String = ""
        internal set
    var hostOS: String = ""
        internal set
    var hostIpAddress: String = ""
        internal set
    /**
     * Defaults to retry off with timeout 0, unlike the no-argument StarSpoolJobSettings
     * constructor, which leaves retry on.
     */
    var jobSettings: StarSpoolJobSettings = StarSpoolJobSettings(false, 0)
        internal set

    /**
     * Also includes the nested job settings through their own toString.
     */
    override fun toString(): String {
        return "jobId : $jobId, jobState : $jobState, elapsedTime : $elapsedTime, jobReceivedInterface : $jobReceivedInterface, appInfo : $appInfo, hostModel : $hostModel, hostOS : $hostOS, hostIpAddress : $hostIpAddress, jobSettings : $jobSettings"
    }
}
