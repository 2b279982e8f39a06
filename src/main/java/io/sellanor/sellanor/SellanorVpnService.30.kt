package io.sellanor.sellanor

import android.net.VpnService

/**
 * Declares no members, so all behavior comes from VpnService unchanged.
 */
class SellanorVpnService : VpnService()
