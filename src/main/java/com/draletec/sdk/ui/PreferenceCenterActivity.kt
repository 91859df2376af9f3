/*
 * Shows a full-screen consent preference center: an Activity reads a domain and visitor id from
 * its launch Intent plus a stored minor flag, and hands them to a Compose screen. The screen loads
 * the widget config for the domain, seeds per-purpose toggles into a snapshot map once, and
 * renders a header, a list of purpose rows and a footer, coloured from a theme built over the
 * Material colour scheme. Rows write into the shared selection map. Save turns it into accepted
 * and rejected purpose ids, records a custom consent and reports Saved, while Close reports
 * Cancelled. The Activity converts that decision into its result code and finishes.
 */
package com.draletec.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draletec.sdk.DRALETEC
import com.draletec.sdk.R
import com.draletec.sdk.models.ConsentAction
import com.draletec.sdk.models.Purpose
import com.draletec.sdk.models.Regulation
import com.draletec.sdk.models.WidgetConfig
import kotlinx.coroutines.launch

/**
 * Standalone Activity-hosted preference center. The screen surface is a Compose
 * function (`PreferenceCenterScreen`); this Activity is just the result-plumbing
 * wrapper.
 *
 * Lifecycle:
 *   1. Launcher starts this Activity with `EXTRA_DOMAIN` + `EXTRA_VISITOR_ID`
 *      (see [newIntent]).
 *   2. The user makes a decision inside the Compose UI.
 *   3. The Activity sets the decision's [PreferenceCenterDecision.resultCode] as
 *      its result and calls `finish()`.
 *
 * The launching Activity can map the result code back with
 * [PreferenceCenterDecision.Companion.fromResultCode].
 */
class PreferenceCenterActivity : ComponentActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Both extras must be present. A missing one throws IllegalStateException from error(), so the
    // Activity fails in onCreate instead of showing a screen with no domain or visitor.
    val domain = intent.getStringExtra(EXTRA_DOMAIN)
      ?: error("PreferenceCenterActivity requires EXTRA_DOMAIN — use newIntent().")
    val visitorId = intent.getStringExtra(EXTRA_VISITOR_ID)
      ?: error("PreferenceCenterActivity requires EXTRA_VISITOR_ID — use newIntent().")
    // Audience flag persisted by the SDK; re-read it from prefs here.
    val isMinor = getSharedPreferences(DRALETEC_PREFS_FILE, Context.MODE_PRIVATE)
      .getBoolean(DRALETEC_PREFS_KEY_IS_MINOR, false)

    // onDone is the only path that sets a result. Leaving with the system back press finishes
    // without setResult, so the caller receives RESULT_CANCELED (0), which fromResultCode maps to
    // Cancelled because no decision uses 0.
    setContent {
      MaterialTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
          PreferenceCenterScreen(
            domain = domain,
            visitorId = visitorId,
            isMinor = isMinor,
            onDone = { decision -> setResult(decision.resultCode); finish() },
          )
        }
      }
    }
  }

  companion object {
    const val EXTRA_DOMAIN = "com.draletec.sdk.prefcenter.DOMAIN"
    const val EXTRA_VISITOR_ID = "com.draletec.sdk.prefcenter.VISITOR_ID"

    /**
     * Builds an Intent carrying both extras that onCreate requires.
     */
    fun newIntent(context: Context, domain: String, visitorId: String): Intent =
      Intent(context, PreferenceCenterActivity::class.java)
        .putExtra(EXTRA_DOMAIN, domain)
        .putExtra(EXTRA_VISITOR_ID, visitorId)
  }
}

/**
 * Per-purpose consent toggles ("custom choices").
 * Required purposes can't be toggled; in minor mode non-essential purposes are
 * forced off. Save records a custom consent.
 */
@Composable
fun PreferenceCenterScreen(
    domain: String,
    visitorId: String,
    isMinor: Boolean,
    onDone: (PreferenceCenterDecision) -> Unit,
) {
    // Screen state lives in remember slots. A null config means still loading, a non-null error
    // means the load failed, and inFlight disables both footer buttons while a save runs.
    var config by remember { mutableStateOf<WidgetConfig?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var inFlight by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current

    // Maps purpose id to toggle value. The same map is passed to every PurposeRow and read by
    // saveCustom, so a toggle needs no callback back to this function.
    val selections = remember { mutableStateMapOf<String, Boolean>() }
    // Guards the seeding block so recompositions after the config arrives don't overwrite what the
    // user has toggled.
    var selectionsSeeded by remember { mutableStateOf(false) }

    // Keyed on domain, so the fetch runs on entry and again only if domain changes, and it is
    // cancelled if the screen leaves composition. Only the presence of an error is used later: the
    // text shown is a fixed string, and the message just makes error non-null.
    LaunchedEffect(domain) {
        try {
            config = DRALETEC.config.get(domain)
        } catch (t: Throwable) {
            error = t.message ?: t.javaClass.simpleName
        }
    }

    val cfg = config
    // Minor mode is on if the stored flag is set or the config's behavior map has childDirected
    // equal to "true" in any letter case. For example, "TRUE" lowercases to "true" and turns it on
    // even when the prefs flag is false.
    val effectiveMinor = isMinor || cfg?.behavior?.get("childDirected")?.lowercase() == "true"

    // Seed the toggles once from the loaded config
    if (cfg != null && !selectionsSeeded) {
        for (p in cfg.categories) {
            // Order matters because required wins over minor mode. A purpose with required=false
            // and defaultOn=true gets false when effectiveMinor is true and true otherwise, while
            // a required purpose gets true in both cases.
            selections[p.id] = when {
                p.required -> true
                effectiveMinor && !p.required -> false
                else -> p.defaultOn
            }
        }
        selectionsSeeded = true
    }

    Scaffold { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            val err = error
            // The error branch is checked before the loading branch, so a failed fetch shows the
            // retry message and a Close button that reports Cancelled, never a spinner.
            if (err != null) {
                Text(
                    text = ctx.getString(R.string.draletec_error_offline_will_retry),
                    modifier = Modifier.padding(16.dp),
                )
                OutlinedButton(
                    onClick = { onDone(PreferenceCenterDecision.Cancelled) },
                    modifier = Modifier.padding(16.dp),
                ) { Text(ctx.getString(R.string.draletec_button_close)) }
                // return@Column ends only this Column's lambda, so the Scaffold stays in place
                // with just the content drawn so far.
                return@Column
            }

            if (cfg == null) {
                Box(modifier = Modifier.fillMaxSize().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                return@Column
            }

            // The default palette comes from the current MaterialTheme colour scheme.
            // BannerTheme.from then replaces any colour that the config gives as a valid hex
            // string.
            val baseTheme = BannerTheme(
                primaryColor = MaterialTheme.colorScheme.primary,
                textColor = MaterialTheme.colorScheme.onSurface,
                buttonTextColor = MaterialTheme.colorScheme.onPrimary,
                backgroundColor = MaterialTheme.colorScheme.surface,
                borderColor = MaterialTheme.colorScheme.outline,
            )
            val theme = BannerTheme.from(cfg, baseTheme)

            // Header
            PreferenceCenterHeader(ctx, theme, effectiveMinor)
            Divider()

            // Purposes list
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Keying items by purpose id keeps each row's identity stable if the list order
                // changes. LazyColumn requires these keys to be unique.
                items(cfg.categories, key = { it.id }) { purpose ->
                    PurposeRow(purpose, ctx, theme, effectiveMinor, selections)
                }
            }

            // Footer
            PreferenceCenterFooter(
                ctx, theme, inFlight,
                onCancel = { onDone(PreferenceCenterDecision.Cancelled) },
                onSave = {
                    inFlight = true
                    scope.launch {
                        // saveCustom catches any failure from record, so inFlight is reset and
                        // Saved is reported whether or not the consent was stored.
                        saveCustom(cfg, domain, visitorId, effectiveMinor, selections)
                        inFlight = false
                        onDone(PreferenceCenterDecision.Saved)
                    }
                },
            )
        }
    }
}

/**
 * Shows the title, the subtitle and, in minor mode, a disclaimer on a fixed amber background whose
 * colours don't follow the theme.
 */
@Composable
private fun PreferenceCenterHeader(
    ctx: android.content.Context,
    theme: BannerTheme,
    isMinor: Boolean,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = ctx.getString(R.string.draletec_preference_center_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
            color = theme.textColor,
        )
        Text(
            text = ctx.getString(R.string.draletec_customize_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            color = theme.textColor.copy(alpha = 0.8f),
        )
        if (isMinor) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xfffff3cd), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            ) {
                Text(
                    text = ctx.getString(R.string.draletec_minor_disclaimer),
                    style = MaterialTheme.typography.bodySmall,
                    color = Color(0xff8a6d3b),
                )
            }
        }
    }
}

/**
 * Renders one purpose as a label, an optional Required or blocked badge, an optional description
 * and a switch that reads from and writes to the shared selections map.
 */
@Composable
private fun PurposeRow(
    p: Purpose,
    ctx: android.content.Context,
    theme: BannerTheme,
    isMinor: Boolean,
    selections: SnapshotStateMap<String, Boolean>,
) {
    val required = p.required
    val forceOff = isMinor && !p.required
    // A missing key falls back to defaultOn, so a row still shows a value before seeding has
    // filled the map.
    val selected = selections[p.id] ?: p.defaultOn
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = labelFor(p, ctx),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    color = theme.textColor,
                )
                Box(modifier = Modifier.padding(start = 6.dp)) {
                    // Required takes precedence, so a required purpose never shows the blocked
                    // badge, even in minor mode. Non-required purposes outside minor mode get no
                    // badge.
                    when {
                        required -> Badge(text = ctx.getString(R.string.draletec_purpose_required), color = Color.Gray)
                        forceOff -> Badge(text = ctx.getString(R.string.draletec_s9_blocked), color = Color(0xffd9822b))
                    }
                }
            }
            val desc = descriptionFor(p, ctx)
            if (!desc.isNullOrEmpty()) {
                Text(
                    modifier = Modifier.padding(top = 2.dp),
                    text = desc,
                    style = MaterialTheme.typography.bodySmall,
                    color = theme.textColor.copy(alpha = 0.7f),
                )
            }
        }
        // Locked rows are disabled, and the callback also refuses writes, so selections for
        // required and force-off purposes keep their seeded values.
        Switch(
            checked = selected,
            onCheckedChange = { newValue ->
                if (!required && !forceOff) selections[p.id] = newValue
            },
            colors = SwitchDefaults.colors(checkedThumbColor = theme.primaryColor),
            enabled = !required && !forceOff,
        )
    }
}

/**
 * Draws a pill-shaped label with the text in the given colour over the same colour at 15% alpha.
 */
@Composable
private fun Badge(text: String, color: Color) {
    Box(
        modifier = Modifier
            .background(color.copy(alpha = 0.15f), shape = RoundedCornerShape(50))
            .clip(RoundedCornerShape(50))
            .padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
            color = color,
        )
    }
}

/**
 * Close and Save split the width equally. Both are disabled while inFlight, so a second save can't
 * start during the first.
 */
@Composable
private fun PreferenceCenterFooter(
    ctx: android.content.Context,
    theme: BannerTheme,
    inFlight: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        OutlinedButton(
            modifier = Modifier.weight(1f),
            onClick = onCancel,
            enabled = !inFlight,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = theme.primaryColor),
        ) { Text(ctx.getString(R.string.draletec_button_close)) }
        Button(
            modifier = Modifier.weight(1f),
            onClick = onSave,
            enabled = !inFlight,
            colors = ButtonDefaults.buttonColors(
                containerColor = theme.primaryColor,
                contentColor = theme.buttonTextColor,
            ),
        ) { Text(ctx.getString(R.string.draletec_button_save)) }
    }
}

/**
 * A non-empty label from the config wins. Otherwise four known ids get localized names and any
 * other id is shown as is; for example, id "ads" with an empty label renders as "ads".
 */
private fun labelFor(p: Purpose, ctx: android.content.Context): String {
    if (p.label.isNotEmpty()) return p.label
    return when (p.id) {
        "analytics" -> ctx.getString(R.string.draletec_category_analytics)
        "marketing" -> ctx.getString(R.string.draletec_category_marketing)
        "functional" -> ctx.getString(R.string.draletec_category_functional)
        "essential" -> ctx.getString(R.string.draletec_category_essential)
        else -> p.id
    }
}

/**
 * Uses the same lookup as labelFor, but an unknown id yields null, which PurposeRow treats as no
 * description line.
 */
private fun descriptionFor(p: Purpose, ctx: android.content.Context): String? {
    if (!p.description.isNullOrEmpty()) return p.description
    return when (p.id) {
        "analytics" -> ctx.getString(R.string.draletec_category_analytics_description)
        "marketing" -> ctx.getString(R.string.draletec_category_marketing_description)
        "functional" -> ctx.getString(R.string.draletec_category_functional_description)
        "essential" -> ctx.getString(R.string.draletec_category_essential_description)
        else -> null
    }
}

/**
 * Builds the consent lists from config.categories, not from the map, so each configured purpose
 * lands in exactly one list and map keys with no matching purpose are ignored.
 */
private suspend fun saveCustom(
    config: WidgetConfig,
    domain: String,
    visitorId: String,
    isMinor: Boolean,
    selections: Map<String, Boolean>,
) {
    val accepted = mutableListOf<String>()
    val rejected = mutableListOf<String>()
    for (p in config.categories) {
        val required = p.required
        val forceOff = isMinor && !p.required
        // The locks are recomputed here with the same rules as seeding, so the saved value of a
        // required or force-off purpose doesn't depend on the map. Other purposes use their
        // toggle, or defaultOn if the id is absent.
        val value = when {
            required -> true
            forceOff -> false
            else -> selections[p.id] ?: p.defaultOn
        }
        if (value) accepted += p.id else rejected += p.id
    }
    // Regulation falls back to DPDPA when the config has none. Any Throwable from record is caught
    // and discarded, so this function returns normally and the caller cannot tell success from
    // failure.
    try {
        DRALETEC.consent.record(
            domain = domain,
            visitorId = visitorId,
            action = ConsentAction.CUSTOM,
            categoriesAccepted = accepted,
            categoriesRejected = rejected,
            regulation = config.regulation ?: Regulation.DPDPA,
        )
    } catch (_: Throwable) {}
}
