/*
 * Builds the radio scanner screen and the two console screens. Each scan list on the view model
 * (wifiAps, cellTowers, bluetoothDevices, satellites) is wrapped into NeighbourItem rows. Opening
 * a row sets selectedScanItem, and toggling flips the item's own expanded flag. While
 * selectedScanItem is non-null, the list gives way to a details Dialog. Dismissing that dialog
 * clears the selection and scrolls back to the offset a SideEffect saved while the list was
 * showing. The small callback classes, such as OpenWifiApItem and ResetScanFilters, call the
 * top-level functions here. Both console screens share ConsoleSession, which shows the newest log
 * lines and sends or shares through the view model.
 */
package uk.co.galravik.nettools.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.window.Dialog
import java.util.Locale
import kotlinx.coroutines.launch
import uk.co.galravik.nettools.MainActivity
import uk.co.galravik.nettools.model.BluetoothScanItem
import uk.co.galravik.nettools.model.CellGenerationFilter
import uk.co.galravik.nettools.model.CellTowerScanItem
import uk.co.galravik.nettools.model.IndoorPathLossEnv
import uk.co.galravik.nettools.model.RadioScanItem
import uk.co.galravik.nettools.model.SatelliteConstellationFilter
import uk.co.galravik.nettools.model.SatelliteScanItem
import uk.co.galravik.nettools.model.WifiApScanItem
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Wireless scanner ----

/** One row of a scanner section: the scanned item and what a tap and a toggle on it do. */
class NeighbourItem(val item: RadioScanItem, val onOpen: () -> Unit, val onToggle: () -> Unit)

/**
 * Opening only records the selection. SubnetScannerScreen reacts to a non-null selectedScanItem by
 * hiding the list and showing the details dialog.
 */
private fun open(model: NetToolsViewModel, item: RadioScanItem) { model.selectedScanItem = item }
/**
 * The expanded flag lives on the scan item, not on the NeighbourItem row. Rows are rebuilt on
 * every composition but keep their state because it stays on the item.
 */
private fun toggle(item: RadioScanItem) { item.expanded = !item.expanded }

/**
 * These typed wrappers delegate to the two private helpers. The parameter types only restrict
 * which kind of item each callback class can pass.
 */
fun openSatelliteItem(model: NetToolsViewModel, item: SatelliteScanItem) = open(model, item)
fun toggleSatelliteItem(item: SatelliteScanItem) = toggle(item)
fun openBluetoothItem(model: NetToolsViewModel, item: BluetoothScanItem) = open(model, item)
fun toggleBluetoothItem(item: BluetoothScanItem) = toggle(item)
fun openCellTowerItem(model: NetToolsViewModel, item: CellTowerScanItem) = open(model, item)
fun toggleCellTowerItem(item: CellTowerScanItem) = toggle(item)
fun openWifiApItem(model: NetToolsViewModel, item: WifiApScanItem) = open(model, item)
fun toggleWifiApItem(item: WifiApScanItem) = toggle(item)

/** Share: the scan log as text to the share sheet, then [onDone]. */
fun shareRadioScan(model: NetToolsViewModel, context: Context, onDone: () -> Unit) {
    // The shared text is radioScanLog() as it stands at the moment of the tap, not a live view.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, model.radioScanLog())
    context.startActivity(Intent.createChooser(send, "Share Radio Scan"))
    // onDone runs as soon as the chooser has been started, not after the user picks a target or
    // cancels.
    onDone()
}

fun clearRadioScan(model: NetToolsViewModel) = model.clearRadioScan()
fun stopRadioScan(model: NetToolsViewModel) = model.stopRadioScan()
fun selectSatelliteFilter(model: NetToolsViewModel, filter: SatelliteConstellationFilter) { model.satelliteFilter = filter }
/**
 * Resets only the cell generation and satellite constellation filters, both to ALL. The search
 * text is separate screen state, and clearSearchQuery clears it.
 */
fun resetScanFilters(model: NetToolsViewModel) {
    model.cellFilter = CellGenerationFilter.ALL
    model.satelliteFilter = SatelliteConstellationFilter.ALL
}
/**
 * Clearing the selection closes the details sheet and brings the list back. This path does not
 * restore the scroll position.
 */
fun closeScanItemDetails(model: NetToolsViewModel) { model.selectedScanItem = null }
/**
 * These helpers change screen-local MutableState, not the view model, so their values last only as
 * long as the screen's remembered state.
 */
fun toggleFiltersShown(state: MutableState<Boolean>) { state.value = !state.value }
fun clearSearchQuery(state: MutableState<String>) { state.value = "" }
fun toggleDistanceShown(state: MutableState<Boolean>) { state.value = !state.value }

/**
 * Each of these sets one view-model property. The screen then reads it on the next recomposition
 * to refilter the cells or to recompute distances.
 */
fun onCellGenerationFilterSelected(model: NetToolsViewModel, filter: CellGenerationFilter) { model.cellFilter = filter }
fun onIndoorEnvironmentClick(model: NetToolsViewModel, env: IndoorPathLossEnv) { model.indoorEnvironment = env }

/** Starts the scan; false when location permission is missing, so the caller asks for it. */
fun onScanClicked(model: NetToolsViewModel): Boolean = model.startRadioScan()

/** Asks for location through the activity: the OS dialog, or its settings when blocked. */
fun askForLocation(context: Context) {
    (context as? MainActivity)?.handleAllowOrEnableLocationClick()
}

/**
 * The selection is cleared first, so the list branch composes again. Only then does
 * restoreOnDismiss run; in SubnetScannerScreen it launches a scroll back to the saved offset.
 */
fun onScanItemDetailsDismissed(model: NetToolsViewModel, restoreOnDismiss: Function0<Any?>) {
    model.selectedScanItem = null
    restoreOnDismiss.invoke()
}

/** A coloured badge: text in its colour on its background, inside its border ([badgeDefaults] bit 0x10: no modifier given). */
fun colouredBadge(text: String, contentColor: Color, backgroundColor: Color, borderColor: Color, modifier: Modifier, badgeChanged: Int, badgeDefaults: Int, composer: Composer?, changed: Int) {
    // Bit 0x10 of badgeDefaults means no modifier was given, so a plain Modifier replaces the
    // modifier argument. No other bit of badgeDefaults is read here. Example: the scanner rows
    // pass 0x10, so their badges ignore the Modifier they supply.
    val content: @Composable () -> Unit = {
        Text(
            text, color = contentColor, fontSize = 9.5.sp, fontWeight = FontWeight.ExtraBold,
            modifier = (if (badgeDefaults and 0x10 != 0) Modifier else modifier).clip(RoundedCornerShape(5.dp)).background(backgroundColor)
                .border(1.dp, borderColor, RoundedCornerShape(5.dp)).padding(horizontal = 5.dp, vertical = 1.dp)
        )
    }
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer?, Int, Unit>).invoke(composer, changed)
}

/** The details sheet: the item, its estimated distance, Share ([onShare]) and Close ([onDone]). */
fun scanItemDetails(model: NetToolsViewModel, onShare: () -> Unit, onDone: () -> Unit, dirty: Int, composer: Composer?, changed: Int) {
    // The item is read from model.selectedScanItem each time this content runs, not captured when
    // the sheet opened. A change in the selection changes what the sheet shows.
    val content: @Composable () -> Unit = {
        val item = model.selectedScanItem
        Column(
            modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Color(0xFF0B1120)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // With no selected item, the sheet still shows its Share and Close buttons, but no
            // item lines.
            if (item != null) {
                Text(item.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Text(item.detail, color = Color(0xFFCBD5E1), fontSize = 11.sp)
                // Items without a signal value get neither the Signal line nor the Distance line,
                // because the distance is computed from the signal.
                item.signal?.let {
                    InfoLine("Signal", "$it dBm")
                    // Locale.UK fixes '.' as the decimal mark. "%.1f" rounds to one place: a
                    // distance of 3.46 becomes "~3.5 m (label)", with the label of the current
                    // indoor environment.
                    InfoLine("Distance", String.format(Locale.UK, "~%.1f m (%s)", model.indoorEnvironment.distanceMeters(it), model.indoorEnvironment.label))
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DialogButton("Share", Color(0xFF334155), Modifier.weight(1f), onShare)
                DialogButton("Close", Color(0xFF0284C7), Modifier.weight(1f), onDone)
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer?, Int, Unit>).invoke(composer, changed)
}

/**
 * Delegates with headerWeight 1f, so the header row spans the full width. Here query is non-null,
 * unlike in the weighted form.
 */
fun scannerSection(
    items: List<NeighbourItem>, filteredItems: List<NeighbourItem>, selectedItems: List<NeighbourItem>, availableItems: List<NeighbourItem>,
    isRunning: Boolean, isEnabled: Boolean, showDetails: Boolean, showFilters: Boolean, query: String, title: String, subtitle: String,
    status: String, isEmpty: Boolean, onClick: () -> Unit, count: Int, total: Int, flags: Int, composer: Composer?, changed: Int
) = weightedScannerSection(items, filteredItems, selectedItems, availableItems, isRunning, isEnabled, showDetails, showFilters, 1f, query, title, subtitle, status, isEmpty, onClick, count, total, flags, composer, changed)

/**
 * A scanner section: header (tap: [onClick]) with count of total, then the filtered rows; a row's
 * extra line shows when it is selected (expanded). [headerWeight] is the header's share of the
 * width; flags bit 0 adds each row's distance estimate, for the IndoorPathLossEnv whose ordinal is
 * in the bits above.
 */
fun weightedScannerSection(
    items: List<NeighbourItem>, filteredItems: List<NeighbourItem>, selectedItems: List<NeighbourItem>, availableItems: List<NeighbourItem>,
    isRunning: Boolean, isEnabled: Boolean, showDetails: Boolean, showFilters: Boolean, headerWeight: Float, query: String?, title: String,
    subtitle: String, status: String, isEmpty: Boolean, onClick: () -> Unit, count: Int, total: Int, flags: Int, composer: Composer?, changed: Int
) {
    val content: @Composable () -> Unit = {
        SectionCard("$title ($count/$total)") {
            // fillMaxWidth takes headerWeight as a fraction of the width: 1f is full width and
            // 0.5f is half. The header tap runs onClick only when isEnabled is true.
            Row(modifier = Modifier.fillMaxWidth(headerWeight).clickable(enabled = isEnabled, onClick = onClick), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(subtitle, color = Color(0xFF94A3B8), fontSize = 10.sp, modifier = Modifier.weight(1f))
                // While a scan is running, "scanning…" replaces the status text.
                Text(if (isRunning) "scanning…" else status, color = Color(0xFF38BDF8), fontSize = 10.sp)
            }
            // Shown only when filters are open and the query has non-space text. The figures
            // compare filtered rows against all rows: for example, "matching "ap": 3 of 10".
            if (showFilters && !query.isNullOrBlank()) Text("matching \"$query\": ${filteredItems.size} of ${items.size}", color = Color(0xFF64748B), fontSize = 9.5.sp)
            if (isEmpty) Text("Nothing found", color = Color(0xFF64748B), fontSize = 11.sp)
            filteredItems.forEach { row ->
                val s = row.item.signal
                Row(modifier = Modifier.fillMaxWidth().clickable(onClick = row.onOpen), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(row.item.title, color = Color.White, fontSize = 11.5.sp, modifier = Modifier.weight(1f))
                    // The badge needs both a signal value and membership of availableItems. `in`
                    // checks the list by equality, one scan per row.
                    if (s != null && row in availableItems) {
                        // Thresholds, in dBm: -65 and above take the first colour, -80 to -66 the
                        // second, and anything below -80 the third. For example, -72 falls in the
                        // middle band.
                        val colour = if (s >= -65) Color(0xFF22C55E) else if (s >= -80) Color(0xFFF59E0B) else Color(0xFFEF4444)
                        // The badge is built with badgeDefaults 0x10, so colouredBadge ignores the
                        // passed Modifier and uses a plain one.
                        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                        (ColouredBadgeContent("$s dBm", colour, colour.copy(alpha = 0.15f), colour, Modifier, 0, 0x10) as @Composable () -> Unit)()
                    }
                    // The arrow has its own clickable. A tap on it toggles the row's expansion,
                    // while a tap elsewhere on the row opens the details.
                    Text(if (row.item.expanded) "▲" else "▼", color = Color(0xFF94A3B8), fontSize = 11.sp, modifier = Modifier.clickable(onClick = row.onToggle))
                }
                // The detail line shows for every row when showDetails is true. Otherwise it shows
                // only for rows in selectedItems, which the screen fills with the expanded rows.
                if (showDetails || row in selectedItems) Text(row.item.detail, color = Color(0xFF94A3B8), fontSize = 10.sp)
                // Layout of flags: bit 0 turns distances on, and the remaining bits hold the
                // IndoorPathLossEnv ordinal. Example: ordinal 2 with distances on gives flags 5,
                // and 5 shr 1 = 2. A value outside the entries range makes the lookup throw.
                if (flags and 1 != 0 && s != null) {
                    val env = IndoorPathLossEnv.entries[flags shr 1]
                    Text(String.format(Locale.UK, "~%.1f m (%s)", env.distanceMeters(s), env.label), color = Color(0xFF94A3B8), fontSize = 10.sp)
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (content as Function2<Composer?, Int, Unit>).invoke(composer, changed)
}

@Composable
fun SubnetScannerScreen(viewModel: NetToolsViewModel) {
    val context = LocalContext.current
    val scroll = rememberScrollState()
    val coroutines = rememberCoroutineScope()
    // These four states are screen-local and remembered across recompositions. Distances start
    // shown, filters start hidden, the search starts empty and the saved scroll offset starts at
    // 0.
    val showFilters = remember { mutableStateOf(false) }
    val showDistance = remember { mutableStateOf(true) }
    val query = remember { mutableStateOf("") }
    val savedScroll = remember { mutableStateOf(0) }
    // The remember keys mean these callbacks are rebuilt only when viewModel or context changes,
    // not on every recomposition.
    val scan = remember(viewModel) { StartRadioScan.create(viewModel) }
    val askLocation = remember(context) { AskForLocation.create(context) }
    // The share callback clears selectedScanItem once the share sheet has been started. Sharing
    // from the details sheet therefore also closes it.
    val share = remember(viewModel, context) { ShareRadioScan.create(viewModel, context) { viewModel.selectedScanItem = null } }
    Column(modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Wi-Fi, Cell, BT & Sat Scanner", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // onScanClicked returns false when location permission is missing. The Scan button
            // then asks for location instead of starting anything.
            DialogButton("Scan", Color(0xFF0284C7), Modifier.weight(1f)) { if (scan() == false) askLocation() }
            DialogButton("Stop", Color(0xFF334155), Modifier.weight(1f), StopRadioScan.create(viewModel))
            DialogButton("Clear", Color(0xFF334155), Modifier.weight(1f), ClearRadioScan.create(viewModel))
            DialogButton("Share", Color(0xFF334155), Modifier.weight(1f), share)
        }
        // The hint stays visible for as long as hasFineLocation() is false, whether or not a scan
        // was tried.
        if (!viewModel.hasFineLocation()) Text("Scanning needs location permission: Scan asks for it.", color = Color(0xFFFBBF24), fontSize = 11.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DialogButton(if (showFilters.value) "Hide Filters" else "Filters", Color(0xFF334155), Modifier.weight(1f), ToggleFiltersShown.create(showFilters))
            DialogButton(if (showDistance.value) "Hide Distance" else "Distance", Color(0xFF334155), Modifier.weight(1f), ToggleDistanceShown.create(showDistance))
        }
        if (showFilters.value) {
            SettingField("Search", query.value) { query.value = it }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                DialogButton("Clear Search", Color(0xFF334155), Modifier.weight(1f), ClearSearchQuery.create(query))
                DialogButton("Reset Filters", Color(0xFF334155), Modifier.weight(1f), ResetScanFilters.create(viewModel))
            }
            // ChoiceRow works with labels, so the pick is mapped back by matching the "Cell " plus
            // label text. If two entries share a label, first picks the earlier one.
            ChoiceRow(CellGenerationFilter.entries.map { "Cell ${it.label}" }, "Cell ${viewModel.cellFilter.label}") { label ->
                SelectCellGenerationFilter.create(viewModel, CellGenerationFilter.entries.first { "Cell ${it.label}" == label }).invoke()
            }
            ChoiceRow(SatelliteConstellationFilter.entries.map { "Sat ${it.label}" }, "Sat ${viewModel.satelliteFilter.label}") { label ->
                SelectSatelliteFilter.create(viewModel, SatelliteConstellationFilter.entries.first { "Sat ${it.label}" == label }).invoke()
            }
        }
        if (showDistance.value) {
            // The environment picked here feeds both the per-row distance flags and the Distance
            // line in the details sheet.
            ChoiceRow(IndoorPathLossEnv.entries.map { it.label }, viewModel.indoorEnvironment.label) { label ->
                SelectIndoorEnvironment.create(viewModel, IndoorPathLossEnv.entries.first { it.label == label }).invoke()
            }
        }
        // The details sheet takes the list's place; dismissing it brings the list back where it was.
        if (viewModel.selectedScanItem == null) {
            // SideEffect runs after each composition of the list. Once the sheet opens, this
            // branch is skipped, so savedScroll keeps the last list offset for the restore after
            // dismissal.
            SideEffect { savedScroll.value = scroll.value }
            // The query is trimmed once. Matching then ignores case and checks both each item's
            // title and its detail.
            val q = query.value.trim()
            fun rows(list: List<RadioScanItem>, onOpen: (RadioScanItem) -> () -> Unit, onToggle: (RadioScanItem) -> () -> Unit) =
                list.map { NeighbourItem(it, onOpen(it), onToggle(it)) }
            @Composable
            fun section(title: String, subtitle: String, all: List<NeighbourItem>, shown: List<NeighbourItem>, weight: Float? = null) {
                // matching filters `shown`, the rows left after the category filter, while `all`
                // stays the full list. The header's count/total is therefore matching.size over
                // all.size.
                val matching = shown.filter { q.isEmpty() || it.item.title.contains(q, true) || it.item.detail.contains(q, true) }
                val expanded = all.filter { it.item.expanded }
                val withSignal = all.filter { it.item.signal != null }
                // Example: with the environment at ordinal 3 and distances hidden, flags is 6, so
                // bit 0 is clear and no row shows a distance.
                val flags = (viewModel.indoorEnvironment.ordinal shl 1) or (if (showDistance.value) 1 else 0)
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                val content = if (weight == null) {
                    // Without a weight, the status counts the rows that have a signal. A tap on
                    // the header opens the filter panel.
                    ScannerSectionContent(all, matching, expanded, withSignal, viewModel.isRadioScanning, true, false, showFilters.value, q, title, subtitle,
                        "${withSignal.size} with signal", matching.isEmpty(), { showFilters.value = true }, matching.size, all.size, flags) as @Composable () -> Unit
                } else {
                    // With a weight, the status counts satellites used in a fix. This branch casts
                    // every item to SatelliteScanItem, so only the satellite section passes a
                    // weight. An empty query is passed as null.
                    WeightedScannerSectionContent(all, matching, expanded, withSignal, viewModel.isRadioScanning, true, false, showFilters.value, weight, q.ifEmpty { null }, title, subtitle,
                        "${all.count { (it.item as SatelliteScanItem).usedInFix }} in fix", matching.isEmpty(), { showFilters.value = true }, matching.size, all.size, flags) as @Composable () -> Unit
                }
                content()
            }
            // Each tap builds a fresh callback object for its item and runs it at once. Nothing is
            // kept per row between compositions.
            val wifi = rows(viewModel.wifiAps, { { OpenWifiApItem.create(viewModel, it as WifiApScanItem)() } }, { { ToggleWifiApItem.create(it as WifiApScanItem)() } })
            section("Wi-Fi", "SSID • BSSID • channel • RSSI", wifi, wifi)
            val cells = rows(viewModel.cellTowers, { { OpenCellTowerItem.create(viewModel, it as CellTowerScanItem)() } }, { { ToggleCellTowerItem.create(it as CellTowerScanItem)() } })
            // The generation filter narrows only the shown rows. The total and the with-signal
            // count still use every cell.
            section("Cells", "generation • operator • signal", cells, cells.filter { viewModel.cellFilter == CellGenerationFilter.ALL || (it.item as CellTowerScanItem).generation == viewModel.cellFilter })
            val bt = rows(viewModel.bluetoothDevices, { { OpenBluetoothItem.create(viewModel, it as BluetoothScanItem)() } }, { { ToggleBluetoothItem.create(it as BluetoothScanItem)() } })
            section("Bluetooth", "name • address • RSSI", bt, bt)
            val sats = rows(viewModel.satellites, { { OpenSatelliteItem.create(viewModel, it as SatelliteScanItem)() } }, { { ToggleSatelliteItem.create(it as SatelliteScanItem)() } })
            // The constellation filter works the same way for satellites. This is the only section
            // that uses the weighted form.
            section("Satellites", "constellation • id • C/N0 • used in fix", sats, sats.filter { viewModel.satelliteFilter == SatelliteConstellationFilter.ALL || (it.item as SatelliteScanItem).constellation == viewModel.satelliteFilter }, weight = 1f)
        }
    }
    if (viewModel.selectedScanItem != null) {
        // restore launches a coroutine that scrolls to the saved offset. It returns the Job, which
        // the dismiss path does not use.
        val restore = object : Function0<Any?> {
            override fun invoke(): Any? = coroutines.launch { scroll.scrollTo(savedScroll.value) }
        }
        // Dismissing by back press or by tapping outside goes through DismissScanItemDetails, the
        // only path that receives restore.
        Dialog(onDismissRequest = { DismissScanItemDetails.create(viewModel, restore).invoke() }) {
            @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
            (ScanItemDetailsContent.create(viewModel, share, CloseScanItemDetails.create(viewModel), 0) as @Composable () -> Unit)()
        }
    }
}

/** The console's command line: sends what was typed to the open session. */
fun onConsoleAction(model: NetToolsViewModel) {
    // Blank input, whether empty or only whitespace, is ignored and nothing is sent.
    if (model.consoleCommandInput.isNotBlank()) model.sendConsoleCommand()
}

/** Hands the console log to the share sheet as plain text, then tells the screen through [onShare]. */
fun onShareLog(model: NetToolsViewModel, onShare: Function0<Any?>, activityContext: Context) {
    // The subject is the active session's title, and the body is every log line joined with
    // newlines, not only the visible ones.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, model.activeConsoleSessionTitle)
        .putExtra(Intent.EXTRA_TEXT, model.consoleLog.joinToString("\n"))
    activityContext.startActivity(Intent.createChooser(send, "Share Console Log"))
    // onShare runs right after the chooser starts, whatever the user then picks.
    onShare()
}

@Composable
private fun ColumnScope.ConsoleSession(viewModel: NetToolsViewModel, logLines: Int) {
    val context = LocalContext.current
    val send = remember(viewModel) { SendConsoleCommand.create(viewModel) }
    val share = remember(viewModel, context) {
        // This callback logs to the console that the log was handed to the share sheet. It runs
        // after the chooser starts.
        val logShared = object : Function0<Any?> {
            override fun invoke(): Any? = viewModel.appendConsoleLog("Log handed to the share sheet", false, false)
        }
        ShareConsoleLog.create(viewModel, logShared, context)
    }
    Text(viewModel.activeConsoleSessionTitle, color = Color(0xFF38BDF8), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF050811)).padding(6.dp)) {
        // Only the newest logLines entries are drawn, or all of them if the log is shorter. Lines
        // starting with "! " get one colour, and all others get another.
        viewModel.consoleLog.takeLast(logLines).forEach { line ->
            Text(line, color = if (line.startsWith("! ")) Color(0xFFF87171) else Color(0xFF4ADE80), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        }
    }
    SettingField("Command", viewModel.consoleCommandInput) { viewModel.consoleCommandInput = it }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        DialogButton("Send", Color(0xFF0284C7), Modifier.weight(1f)) { send() }
        DialogButton("Share Log", Color(0xFF334155), Modifier.weight(1f)) { share() }
    }
}

@Composable
fun ConsoleAndAuditScreen(viewModel: NetToolsViewModel) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text("Console & Audit", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            DialogButton("SSH", Color(0xFF0284C7), Modifier.weight(1f)) { viewModel.connectSshConsole() }
            // Only the label depends on isProUnlocked. The click calls connectSerialConsole in
            // both states.
            DialogButton(if (viewModel.isProUnlocked) "USB Serial" else "🔒 USB Serial", Color(0xFF334155), Modifier.weight(1f)) { viewModel.connectSerialConsole() }
            DialogButton("Full Screen", Color(0xFF334155), Modifier.weight(1f)) { viewModel.isFullScreenTerminalOpen = true }
        }
        // Disconnect is offered only while isConsoleConnected is true.
        if (viewModel.isConsoleConnected) DialogButton("Disconnect", Color(0xFFDC2626), Modifier.fillMaxWidth()) { viewModel.disconnectConsole() }
        // The inline session shows 40 lines; the full-screen one shows 300.
        ConsoleSession(viewModel, logLines = 40)
        // The title's count is auditEntries.size, which changes as entries are added.
        SectionCard("Wall-jack audit (${viewModel.auditEntries.size})") {
            SettingField("Site", viewModel.auditSite) { viewModel.auditSite = it }
            SettingField("Floor / zone", viewModel.auditFloor) { viewModel.auditFloor = it }
            SettingField("Room", viewModel.auditRoom) { viewModel.auditRoom = it }
            SettingField("Jack ID", viewModel.auditJackId) { viewModel.auditJackId = it }
            SettingField("Notes", viewModel.auditNotes) { viewModel.auditNotes = it }
            // The PASS/FAIL labels map to auditPassed: "PASS" gives true, and any other pick gives
            // false.
            ChoiceRow(listOf("PASS", "FAIL"), if (viewModel.auditPassed) "PASS" else "FAIL") { viewModel.auditPassed = it == "PASS" }
            DialogButton("Add Entry", Color(0xFF0284C7), Modifier.fillMaxWidth()) { viewModel.addAuditEntry() }
            viewModel.auditEntries.forEach { e ->
                InfoLine("${e.jackId} ${if (e.passed) "PASS" else "FAIL"}", "${e.switchHostname} ${e.switchPort} • ${e.assignedIp} • ${e.cableLengthMeters} m")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The three buttons pass three (pdf, clean) pairs: (true, false), (true, true) and
                // (false, true). Only the labels of the last two change with isProUnlocked.
                DialogButton("PDF (watermarked)", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = true, clean = false) }
                DialogButton(if (viewModel.isProUnlocked) "Clean PDF" else "🔒 Clean PDF", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = true, clean = true) }
                DialogButton(if (viewModel.isProUnlocked) "CSV" else "🔒 CSV", Color(0xFF334155), Modifier.weight(1f)) { viewModel.exportAudit(pdf = false, clean = true) }
            }
            // The audit message is shown only when it has non-space text.
            if (viewModel.auditMessage.isNotBlank()) Text(viewModel.auditMessage, color = Color(0xFF38BDF8), fontSize = 11.sp)
        }
    }
}

/** The console session on the whole screen, for long outputs. */
@Composable
fun TermuxFullScreenTerminalScreen(viewModel: NetToolsViewModel, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Close only calls onClose. The console session stays connected.
        DialogButton("Close", Color(0xFF334155), onClick = onClose)
        // Uses a longer tail of the same consoleLog, 300 lines. The Column scrolls vertically to
        // fit it.
        ConsoleSession(viewModel, logLines = 300)
    }
}
