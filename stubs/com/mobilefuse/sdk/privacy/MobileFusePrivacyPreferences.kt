// Stand-in for the MobileFuse ad SDK's privacy preferences (an ad service, not rebuilt here).
package com.mobilefuse.sdk.privacy

class MobileFusePrivacyPreferences private constructor(val subjectToCoppa: Boolean) {
    class Builder {
        private var subjectToCoppa = false

        fun setSubjectToCoppa(subjectToCoppa: Boolean) = apply { this.subjectToCoppa = subjectToCoppa }

        fun build() = MobileFusePrivacyPreferences(subjectToCoppa)
    }
}
