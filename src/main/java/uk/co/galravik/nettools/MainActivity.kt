/*
 * Tracks two location facts as Compose state, whether fine location permission is granted and
 * whether the system location switch is on, and asks the user to fix whichever is missing. The
 * facts are re-read in onCreate, in onResume and after each permission result, so changes made in
 * Settings show up when the user returns. The click handler picks one step in a fixed order: the
 * runtime permission request, then the app details page, then the location settings page. The
 * bottom bar shows every tab on tablets; on phones it shows the primary tabs plus a More button
 * that stands in for the selected overflow tab.
 */
package uk.co.galravik.nettools

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cable
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Radar
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SettingsEthernet
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uk.co.galravik.nettools.ui.NetToolTab
import uk.co.galravik.nettools.ui.NetToolsViewModel

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity, so the same view model instance survives configuration changes such
     * as rotation.
     */
    internal val viewModel: NetToolsViewModel by viewModels()
    /**
     * Assigned in onCreate before the content is built; reading it any earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var uiPrefs: SharedPreferences

    /**
     * Each flag is snapshot state, so writing it from the lifecycle methods or the permission
     * callback recomposes any UI that reads it.
     */
    internal var hasFineLocationPermState by mutableStateOf(false)
    internal var isSystemLocationEnabledState by mutableStateOf(false)
    /**
     * Set only in the permission callback, so it is false until a request has returned in this
     * activity instance, including after recreation.
     */
    internal var isOsPermissionBlockedState by mutableStateOf(false)
    /**
     * Read once from preferences in onCreate; nothing in this class writes it back.
     */
    internal var skipStartupLocationPromptState by mutableStateOf(false)
    internal var showLocationBenefitsDialog by mutableStateOf(false)

    /**
     * Registered as a property initializer, so it exists before the activity is started, as the
     * result API requires. The callback refreshes state first, so hasFineLocationPermState
     * reflects a grant before the blocked flag is worked out. A first denial usually leaves the
     * rationale flag true, so blocked stays false and the next tap asks again.
     */
    private val fineLocationRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        refreshLocationState()
        // Once the user has denied it for good, the OS no longer shows its dialog and returns at once.
        isOsPermissionBlockedState = !granted && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opens the same preferences file name the view model declares, so the skip flag is read
        // from the store the view model names.
        uiPrefs = getSharedPreferences(NetToolsViewModel.PREFS_NAME, MODE_PRIVATE)
        skipStartupLocationPromptState = uiPrefs.getBoolean("skip_location_benefits_prompt", false)
        refreshLocationState()
        // The dialog opens only on a fresh start, not on recreation with saved state, and only
        // when something is missing. Example: permission granted but location switched off gives
        // !(true && false) = true, so the dialog shows unless the skip flag is set.
        if (savedInstanceState == null && !skipStartupLocationPromptState && !(hasFineLocationPermState && isSystemLocationEnabledState)) {
            showLocationBenefitsDialog = true
        }
        // Called rather than passed: the Compose compiler gives MainActivityContent a typed
        // invoke(Composer, Int) but no Function2 bridge, so setContent could not invoke it.
        val content = MainActivityContent(this)
        setContent { content() }
    }

    /**
     * Catches changes made outside the app, such as a permission granted or location enabled in
     * the Settings pages this class opens.
     */
    override fun onResume() {
        super.onResume()
        refreshLocationState()
        viewModel.refreshOsNetworkState()
    }

    private fun refreshLocationState() {
        hasFineLocationPermState = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // A null LocationManager, or a false isLocationEnabled, both leave the flag false because
        // of the == true comparison.
        isSystemLocationEnabledState = getSystemService(LocationManager::class.java)?.isLocationEnabled == true
    }

    /**
     * Opens the dialog regardless of the skip preference, so it can be reached after a startup
     * prompt was suppressed.
     */
    internal fun openLocationBenefitsPrompt() {
        showLocationBenefitsDialog = true
    }

    /** Asks for fine location; when the OS blocks the request, or location is off, opens the matching settings page. */
    internal fun handleAllowOrEnableLocationClick() {
        // Branch order matters: location settings are offered only once permission is held. When
        // permission is granted and location is on, no branch matches and nothing is launched.
        when {
            !hasFineLocationPermState && !isOsPermissionBlockedState -> fineLocationRequest.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            !hasFineLocationPermState -> startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
            !isSystemLocationEnabledState -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
        // Runs after every branch, including the case where nothing was launched, so the dialog
        // always closes on this click.
        showLocationBenefitsDialog = false
    }
}

/**
 * The when covers every NetToolTab entry with no else, so adding an entry stops compilation until
 * it is given an icon here.
 */
fun iconForTab(tab: NetToolTab): ImageVector = when (tab) {
    NetToolTab.DISCOVERY -> Icons.Default.Lan
    NetToolTab.SWITCH -> Icons.Default.Router
    NetToolTab.TDR_CABLE -> Icons.Default.Cable
    NetToolTab.DHCP_SERVER -> Icons.Default.SettingsEthernet
    NetToolTab.IP_MAC -> Icons.Default.Dns
    NetToolTab.PING_TRACE -> Icons.Default.NetworkCheck
    NetToolTab.LAN_SCAN -> Icons.Default.Search
    NetToolTab.SCANNER -> Icons.Default.Radar
    NetToolTab.TOPOLOGY_MAP -> Icons.Default.Hub
    NetToolTab.CONSOLE_REPORT -> Icons.Default.Terminal
    NetToolTab.SPEED_TEST -> Icons.Default.Speed
}

@Composable
fun BottomEngineerNavBar(
    isTablet: Boolean,
    phonePrimaryTabs: List<NetToolTab>,
    phoneOverflowTabs: List<NetToolTab>,
    selectedTab: NetToolTab,
    isMoreMenuOpen: Boolean,
    onSelectTab: (NetToolTab) -> Unit,
    onToggleMoreMenu: () -> Unit
) {
    // ARGB literals with full alpha; the pill colour below is made translucent through copy(alpha
    // = 0.22f).
    val navBackground = Color(0xFF0B1120)
    val activeColor = Color(0xFF38BDF8)
    val inactiveColor = Color(0xFF64748B)
    val selectedPillColor = Color(0xFF0284C7).copy(alpha = 0.22f)
    val navShape = RoundedCornerShape(8.dp)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(navBackground)
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // On tablets every enum entry gets an equal 1f weight, so each slot narrows as tabs are
        // added and long titles are cut with an ellipsis.
        if (isTablet) {
            NetToolTab.entries.forEach { tab ->
                val isSelected = tab == selectedTab
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(navShape)
                        .background(if (isSelected) selectedPillColor else Color.Transparent)
                        .clickable { onSelectTab(tab) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = iconForTab(tab),
                        contentDescription = tab.title,
                        modifier = Modifier.size(19.dp),
                        tint = if (isSelected) activeColor else inactiveColor
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tab.title,
                        color = if (isSelected) activeColor else Color(0xFF94A3B8),
                        fontSize = 10.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }
        } else {
            phonePrimaryTabs.forEach { tab ->
                val isSelected = tab == selectedTab && !isMoreMenuOpen
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(navShape)
                        .background(if (isSelected) selectedPillColor else Color.Transparent)
                        .clickable { onSelectTab(tab) }
                        .padding(vertical = 7.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = iconForTab(tab),
                        contentDescription = tab.title,
                        modifier = Modifier.size(19.dp),
                        tint = if (isSelected) activeColor else inactiveColor
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = tab.title,
                        color = if (isSelected) activeColor else Color(0xFF94A3B8),
                        fontSize = 9.5.sp,
                        fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false
                    )
                }
            }

            // More Tools Button
            val isOverflowTabSelected = phoneOverflowTabs.contains(selectedTab)
            // Example: with the menu closed and the selected tab in the overflow list, the primary
            // tabs are all unhighlighted and this button carries the highlight instead.
            val isMoreToolsActive = isMoreMenuOpen || isOverflowTabSelected
            // The button borrows the selected overflow tab's title only while the menu is closed;
            // opening the menu switches it back to "More", and the icon below follows the same
            // rule.
            val displayMoreLabel = if (isOverflowTabSelected && !isMoreMenuOpen) {
                selectedTab.title
            } else {
                "More"
            }
            val displayMoreIcon = if (isOverflowTabSelected && !isMoreMenuOpen) {
                iconForTab(selectedTab)
            } else {
                Icons.Default.MoreHoriz
            }

            // A tap here only calls onToggleMoreMenu and never onSelectTab; this bar does not
            // select overflow tabs itself.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(navShape)
                    .background(if (isMoreToolsActive) selectedPillColor else Color.Transparent)
                    .clickable { onToggleMoreMenu() }
                    .padding(vertical = 7.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // The accessibility description stays "More Tools" even when the icon shows the
                // selected overflow tab.
                Icon(
                    imageVector = displayMoreIcon,
                    contentDescription = "More Tools",
                    modifier = Modifier.size(19.dp),
                    tint = if (isMoreToolsActive) activeColor else inactiveColor
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = displayMoreLabel,
                    color = if (isMoreToolsActive) activeColor else Color(0xFF94A3B8),
                    fontSize = 9.5.sp,
                    fontWeight = if (isMoreToolsActive) FontWeight.ExtraBold else FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false
                )
            }
        }
    }
}
