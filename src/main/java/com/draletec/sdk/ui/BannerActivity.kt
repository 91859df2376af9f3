/*
 * Shows a consent banner inside a Compose Activity. onCreate reads the domain and visitor id from
 * the launching Intent and hands them to BannerScreen. BannerScreen loads the widget config for
 * that domain, then shows a loading, error or content state. Accept and Reject record consent
 * through DRALETEC.consent in a coroutine, then pass a BannerDecision back to the Activity, which
 * sets it as the result code. An adult/minor flag is kept in a private SharedPreferences file;
 * together with the config's childDirected flag, it limits Accept All to required categories.
 */
package com.draletec.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.draletec.sdk.DRALETEC
import com.draletec.sdk.R
import com.draletec.sdk.models.Regulation
import com.draletec.sdk.models.WidgetConfig
import kotlinx.coroutines.launch

/**
 * Consent-banner Activity. Reports the chosen [BannerDecision] via
 * [android.app.Activity.setResult]; every decision except Customize also finishes it.
 */
class BannerActivity : ComponentActivity() {

    /**
     * Reads the extras, then sets the Compose content; each decision from the screen becomes the
     * Activity result code.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without EXTRA_DOMAIN, the config is fetched for the app's own package name instead.
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: packageName
        // Required; unlike the domain there is no fallback value.
        val visitorId = checkNotNull(intent.getStringExtra(EXTRA_VISITOR_ID)) {
            "BannerActivity requires EXTRA_VISITOR_ID — call BannerActivity.newIntent() instead of constructing the Intent by hand."
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The decision callback runs setResult before finish, so the code is in place
                    // when the caller receives the result. Customize sets result 102 but leaves
                    // the banner open.
                    BannerScreen(
                        domain = domain,
                        visitorId = visitorId,
                        onDecision = { decision ->
                            setResult(decision.resultCode)
                            if (decision != BannerDecision.Customize) finish()
                        }
                    )
                }
            }
        }
    }

    companion object {
        /**
         * Extra keys read by onCreate; newIntent below fills both of them.
         */
        const val EXTRA_DOMAIN = "com.draletec.sdk.banner.DOMAIN"
        const val EXTRA_VISITOR_ID = "com.draletec.sdk.banner.VISITOR_ID"

        /**
         * Build a launch Intent carrying [domain] and [visitorId].
         */
        fun newIntent(context: Context, domain: String, visitorId: String): Intent =
            Intent(context, BannerActivity::class.java)
                .putExtra(EXTRA_DOMAIN, domain)
                .putExtra(EXTRA_VISITOR_ID, visitorId)
    }
}

/**
 * Holds the screen state (config, error, inFlight, isMinor) in remember and picks which state
 * composable to show. Every outcome leaves through onDecision.
 */
@Composable
public fun BannerScreen(
    domain: String,
    visitorId: String,
    onDecision: (BannerDecision) -> Unit,
) {
    // Stays null until the fetch succeeds; null means the loading state is shown.
    var config by remember { mutableStateOf<WidgetConfig?>(null) }
    // Set only by a failed fetch, and it wins over config in the when below.
    var error by remember { mutableStateOf<String?>(null) }
    // True from a button tap until its record call finishes; it disables all three action buttons.
    var inFlight by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on context, so the same SharedPreferences handle is reused across recompositions.
    val prefs = remember(context) {
        context.getSharedPreferences(DRALETEC_PREFS_FILE, Context.MODE_PRIVATE)
    }
    // Minor-audience toggle, persisted via SharedPreferences so it
    // survives Activity recreation.
    var isMinor by remember {
        // The stored value is read only when this state is first created. Later changes go through
        // setMinor.
        mutableStateOf(prefs.getBoolean(DRALETEC_PREFS_KEY_IS_MINOR, false))
    }
    // Unchanged values are skipped, so tapping the already-selected segment writes nothing.
    // commit() writes synchronously on the calling thread.
    val setMinor: (Boolean) -> Unit = { value ->
        if (value != isMinor) {
            isMinor = value
            prefs.edit().putBoolean(DRALETEC_PREFS_KEY_IS_MINOR, value).commit()
        }
    }

    // Keyed on domain, so the fetch runs once per domain value. If the domain changes, the
    // previous fetch is cancelled and a new one starts.
    LaunchedEffect(domain) {
        try {
            config = DRALETEC.config.get(domain)
        } catch (t: Throwable) {
            // An exception with no message is shown by its class name instead.
            error = t.message ?: t.javaClass.simpleName
        }
    }

    Scaffold { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            val cfg = config
            // Order matters: a set error hides any config. A null config with no error shows the
            // spinner.
            when {
                error != null -> ErrorState(error!!, context) { onDecision(BannerDecision.Dismissed) }
                cfg == null -> LoadingState()
                else -> {
                    // `behavior["childDirected"] == "true"` forces the
                    // minor flow and hides the audience toggle.
                    val childDirected = cfg.behavior?.get("childDirected")?.lowercase() == "true"
                    // Example: the user left the toggle on adult, but childDirected is "TRUE".
                    // After lowercase it equals "true", so effectiveMinor is true and the selector
                    // is hidden.
                    val effectiveMinor = isMinor || childDirected
                    // effectiveMinor, not the raw toggle, drives both the disclaimer and the
                    // categories sent on Accept All.
                    BannerContent(
                        config = cfg,
                        context = context,
                        inFlight = inFlight,
                        isMinor = effectiveMinor,
                        showAudienceSelector = !childDirected,
                        onAudienceChanged = setMinor,
                        onCustomize = { onDecision(BannerDecision.Customize) },
                        onAcceptAll = {
                            inFlight = true
                            scope.launch {
                                // effectiveMinor is captured when the tap happens. inFlight was
                                // set before launch, so the buttons are disabled until done runs.
                                recordAcceptAll(cfg, domain, visitorId, effectiveMinor) {
                                    inFlight = false
                                    onDecision(BannerDecision.AcceptAll)
                                }
                            }
                        },
                        onRejectAll = {
                            inFlight = true
                            scope.launch {
                                // Reject All takes no minor flag; it always passes every category.
                                recordRejectAll(cfg, domain, visitorId) {
                                    inFlight = false
                                    onDecision(BannerDecision.RejectAll)
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Spinner shown while config is still null.
 */
@Composable
private fun LoadingState() {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp)) {
        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
    }
}

/**
 * Close maps to Dismissed, which the Activity turns into RESULT_CANCELED and then finishes.
 */
@Composable
private fun ErrorState(detail: String, context: Context, onClose: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The detail text under the button is the raw error message, or the class name.
        Text(context.getString(R.string.draletec_error_offline_will_retry), style = MaterialTheme.typography.bodyMedium)
        OutlinedButton(onClick = onClose) { Text(context.getString(R.string.draletec_button_close)) }
        Text(detail, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Draws the themed card: audience selector, disclaimer, title, body and the three action buttons.
 * It holds no state of its own.
 */
@Composable
private fun BannerContent(
    config: WidgetConfig,
    context: Context,
    inFlight: Boolean,
    isMinor: Boolean,
    showAudienceSelector: Boolean,
    onAudienceChanged: (Boolean) -> Unit,
    onCustomize: () -> Unit,
    onAcceptAll: () -> Unit,
    onRejectAll: () -> Unit,
) {
    // The current Material colors are passed to BannerTheme.from along with the config. Every
    // color used in the card comes from the theme it returns.
    val theme = BannerTheme.from(
        config,
        BannerTheme(
            primaryColor = MaterialTheme.colorScheme.primary,
            textColor = MaterialTheme.colorScheme.onSurface,
            buttonTextColor = MaterialTheme.colorScheme.onPrimary,
            backgroundColor = MaterialTheme.colorScheme.surface,
            borderColor = MaterialTheme.colorScheme.outline,
        )
    )

    // Outer card: themed background with a 0.5dp themed border.
    val cardModifier = Modifier
        .fillMaxWidth()
        .background(theme.backgroundColor, RoundedCornerShape(12.dp))
        .border(0.5.dp, theme.borderColor, RoundedCornerShape(12.dp))
        .padding(16.dp)

    Column(
        modifier = cardModifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Adult / minor audience selector, hidden for child-directed
        // widgets.
        if (showAudienceSelector) {
            AudienceSelector(
                theme = theme,
                context = context,
                isMinor = isMinor,
                onChange = onAudienceChanged,
            )
        }

        // Disclaimer above the body copy while the minor audience is
        // active; announced politely as a live region.
        if (isMinor) {
            MinorDisclaimer(context = context)
        }

        // A title from config.content wins. The string resource is used if content is null or has
        // no "title" key.
        Text(
            config.content?.get("title") ?: context.getString(R.string.draletec_banner_title),
            color = theme.textColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The body uses the same fallback rule, with the "body" key.
        Text(
            config.content?.get("body") ?: context.getString(R.string.draletec_banner_body),
            color = theme.textColor,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(4.dp))

        // Customize: outlined button tinted with the primary color.
        OutlinedButton(
            onClick = onCustomize,
            modifier = Modifier.fillMaxWidth(),
            enabled = !inFlight,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = theme.primaryColor,
            ),
        ) {
            // Button labels follow the same rule: the config.buttons entry first, then the string
            // resource.
            Text(
                config.buttons?.get("customize")
                    ?: context.getString(R.string.draletec_button_customize),
            )
        }

        // Reject / Accept row. Reject mirrors the Customize style;
        // Accept is the solid primary button.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons in the row have weight 1f, so Reject and Accept split the width
            // equally.
            OutlinedButton(
                onClick = onRejectAll,
                modifier = Modifier.weight(1f),
                enabled = !inFlight,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = theme.primaryColor,
                ),
            ) {
                Text(
                    config.buttons?.get("rejectAll")
                        ?: context.getString(R.string.draletec_button_reject_all),
                )
            }
            // Only this button is filled with the primary color. Its text uses buttonTextColor for
            // contrast.
            Button(
                onClick = onAcceptAll,
                modifier = Modifier.weight(1f),
                enabled = !inFlight,
                colors = ButtonDefaults.buttonColors(
                    containerColor = theme.primaryColor,
                    contentColor = theme.buttonTextColor,
                ),
            ) {
                Text(
                    config.buttons?.get("acceptAll")
                        ?: context.getString(R.string.draletec_button_accept_all),
                )
            }
        }
    }
}

/**
 * Two-segment toggle. Exactly one segment is selected, because the adult one takes !isMinor and
 * the minor one takes isMinor.
 */
@Composable
private fun AudienceSelector(
    theme: BannerTheme,
    context: Context,
    isMinor: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val adultLabel = context.getString(R.string.draletec_audience_adult)
    val minorLabel = context.getString(R.string.draletec_audience_minor)
    // The clip comes after the border, so a selected segment's fill is trimmed to the rounded
    // corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, theme.primaryColor, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Selecting adult calls onChange(false); setMinor ignores it if the value is already
        // false.
        AudienceButton(
            label = adultLabel,
            selected = !isMinor,
            theme = theme,
            modifier = Modifier.weight(1f),
            onClick = { onChange(false) },
        )
        AudienceButton(
            label = minorLabel,
            selected = isMinor,
            theme = theme,
            modifier = Modifier.weight(1f),
            onClick = { onChange(true) },
        )
    }
}

/**
 * One segment of the audience toggle: filled with the primary color when selected, transparent
 * otherwise.
 */
@Composable
private fun AudienceButton(
    label: String,
    selected: Boolean,
    theme: BannerTheme,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Exposed to accessibility services as a selectable radio button.
    val styled = modifier
        .background(if (selected) theme.primaryColor else Color.Transparent)
        .semantics {
            this.selected = selected
            role = Role.RadioButton
        }
    // Square shape so the two segments meet flush; the outer Row supplies the rounded corners.
    TextButton(
        onClick = onClick,
        modifier = styled,
        shape = RoundedCornerShape(0.dp),
        colors = ButtonDefaults.textButtonColors(
            contentColor = if (selected) theme.buttonTextColor else theme.primaryColor,
        ),
    ) {
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun MinorDisclaimer(context: Context) {
    // Fixed warning colors, not taken from BannerTheme, so the disclaimer looks the same under
    // every widget theme.
    val warningBg = Color(0xFFFFF3CD)
    val warningFg = Color(0xFF8A6D3B)
    // The polite live region lets screen readers announce the disclaimer when it appears after
    // toggling to minor.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(warningBg, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Text(
            context.getString(R.string.draletec_minor_disclaimer),
            color = warningFg,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Sends Accept All with a category list chosen by the audience, then always calls done.
 */
private suspend fun recordAcceptAll(
    config: WidgetConfig,
    domain: String,
    visitorId: String,
    isMinor: Boolean,
    done: () -> Unit,
) {
    // Minors only record the required categories; adults get every
    // configured category.
    val categories = if (isMinor) {
        // Example: categories necessary(required) and analytics(not required). A minor sends
        // [necessary]; an adult sends both.
        config.categories.filter { it.required }.map { it.id }
    } else {
        config.categories.map { it.id }
    }
    // runCatching discards any failure from the call. done() still runs and the banner closes even
    // when recording failed.
    runCatching {
        DRALETEC.consent.acceptAll(
            domain = domain,
            visitorId = visitorId,
            availableCategories = categories,
            regulation = config.regulation ?: Regulation.DPDPA,
        )
    }
    done()
}

/**
 * Same flow as recordAcceptAll, but always sends every configured category id.
 */
private suspend fun recordRejectAll(
    config: WidgetConfig,
    domain: String,
    visitorId: String,
    done: () -> Unit,
) {
    // A failure here is discarded as well, so RejectAll is still reported.
    runCatching {
        DRALETEC.consent.rejectAll(
            domain = domain,
            visitorId = visitorId,
            availableCategories = config.categories.map { it.id },
            regulation = config.regulation ?: Regulation.DPDPA,
        )
    }
    done()
}

// SharedPreferences file and key.
internal const val DRALETEC_PREFS_FILE = "draletec_sdk"
/**
 * Key for the persisted minor toggle in the draletec_sdk preferences file; absent means adult
 * (false).
 */
internal const val DRALETEC_PREFS_KEY_IS_MINOR = "audience_is_minor"
