/*
 * Hosts a Compose form where a user picks a request type, fills in identifier fields and an
 * optional description, then files the request through DRALETEC.rights.fileDsar. A caller builds
 * the launch intent with newIntent. onCreate reads the domain and an optional email hint from the
 * extras and passes them to RightsPortalScreen along with an onDecision callback. The screen
 * starts from FALLBACK_IDENTIFIERS and switches to the identifier list from getRightsPortalConfig
 * when that list is non-empty, keeping typed values in a map keyed by identifier key. Both a
 * successful submit and Cancel go through onDecision, which sets the activity result and finishes.
 */
package com.draletec.sdk.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.draletec.sdk.R
import com.draletec.sdk.models.RequestType
import com.draletec.sdk.models.RightsPortalIdentifier
import kotlinx.coroutines.launch

class RightsPortalActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without the extra, the app's own package name is used as the domain.
        val domain = intent.getStringExtra(EXTRA_DOMAIN) ?: packageName
        // A missing hint becomes an empty string, which the screen treats as no hint because it
        // only prefills when the string is non-empty.
        val prefilledEmail = intent.getStringExtra(EXTRA_PREFILLED_EMAIL).orEmpty()

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // The callback is remembered with the activity as its key, so recompositions
                    // reuse the same lambda instead of creating a new one each time.
                    val onDecision = remember(this) {
                        { decision: RightsPortalDecision, referenceNumber: String? ->
                            when (decision) {
                                // Only Submitted returns a data intent; the caller reads the
                                // reference number from EXTRA_REFERENCE_NUMBER.
                                RightsPortalDecision.Submitted -> {
                                    val result = Intent().putExtra(EXTRA_REFERENCE_NUMBER, referenceNumber)
                                    setResult(decision.resultCode, result)
                                }
                                // Cancelled sets its result code with no data intent, so the
                                // caller gets no reference number.
                                RightsPortalDecision.Cancelled -> setResult(decision.resultCode)
                            }
                            // setResult runs before finish in both branches, so the result is in
                            // place when the activity closes.
                            finish()
                        }
                    }
                    RightsPortalScreen(
                        domain = domain,
                        prefilledEmail = prefilledEmail,
                        onDecision = onDecision,
                    )
                }
            }
        }
    }

    /**
     * Intent extra keys shared by newIntent, onCreate and the caller that reads the result.
     */
    companion object {
        const val EXTRA_DOMAIN = "com.draletec.sdk.rights.DOMAIN"
        const val EXTRA_PREFILLED_EMAIL = "com.draletec.sdk.rights.PREFILLED_EMAIL"
        const val EXTRA_REFERENCE_NUMBER = "com.draletec.sdk.rights.REFERENCE_NUMBER"

        /**
         * The email extra is added only when a hint is given; otherwise onCreate reads it back as
         * an empty string.
         */
        fun newIntent(context: Context, domain: String, prefilledEmail: String? = null): Intent =
            Intent(context, RightsPortalActivity::class.java)
                .putExtra(EXTRA_DOMAIN, domain)
                .also { intent ->
                    if (prefilledEmail != null) intent.putExtra(EXTRA_PREFILLED_EMAIL, prefilledEmail)
                }
    }
}

// ---- Landing ------------------------------------------------------------

@Composable
fun RightsPortalScreen(
    domain: String,
    prefilledEmail: String,
    onDecision: (RightsPortalDecision, String) -> Unit,
) {
    // The context is used to load string resources for the headers and the request-type labels.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // ERASURE is the preselected request type until the user picks another from the dropdown.
    var requestType by remember { mutableStateOf(RequestType.ERASURE) }
    var description by remember { mutableStateOf("") }
    // inFlight is true from the moment submit starts until a failure resets it, and it disables
    // the submit button.
    var inFlight by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Identifier fields start from the fallback list until the portal config replaces them.
    var identifiers by remember { mutableStateOf(FALLBACK_IDENTIFIERS) }
    // Entries are never removed, so a value typed for a key is kept when a config refresh returns
    // a list that still contains that key.
    val identifierValues = remember { mutableStateMapOf<String, String>() }

    // Hydrate identifierValues whenever the list shifts (initial mount + config refresh).
    LaunchedEffect(identifiers) {
        // Only keys with no entry get an empty string, so text already typed survives when this
        // effect reruns.
        identifiers.forEach { ident ->
            if (identifierValues[ident.key] == null) {
                identifierValues[ident.key] = ""
            }
        }
        // Pre-fill email from the host's hint when there's an email-shaped field.
        if (prefilledEmail.isNotEmpty()) {
            // The first identifier whose key or label contains "email", ignoring case, receives
            // the hint; with the fallback list this is key "email".
            val emailKey = identifiers.firstOrNull {
                it.key.lowercase().contains("email") || it.label.lowercase().contains("email")
            }?.key
            // The hint never overwrites text the user has typed, but it fills a new email field
            // that a config refresh adds.
            if (emailKey != null && identifierValues[emailKey].isNullOrEmpty()) {
                identifierValues[emailKey] = prefilledEmail
            }
        }
    }

    // Fetch the live config; on failure the fallback identifiers stay.
    LaunchedEffect(Unit) {
        // Any failure is swallowed, so the form keeps working with the identifiers it already has.
        runCatching {
            val cfg = com.draletec.sdk.DRALETEC.rights.getRightsPortalConfig()
            // A non-empty list replaces identifiers, and that change reruns the hydrating effect
            // above because it is keyed on identifiers.
            if (cfg.identifiers.isNotEmpty()) identifiers = cfg.identifiers
        }
    }

    // Required identifiers must all be filled; without any, one non-blank value is enough.
    val isFormValid by remember {
        // Recomputes whenever identifiers or identifierValues change. For example, with the
        // all-optional fallback list, a value of "  " is not enough to enable submit, while " a "
        // is.
        derivedStateOf {
            val requiredKeys = identifiers.filter { it.required }.map { it.key }
            if (requiredKeys.isNotEmpty()) {
                requiredKeys.all { (identifierValues[it]?.trim()?.isNotEmpty()) == true }
            } else {
                identifierValues.values.any { it.trim().isNotEmpty() }
            }
        }
    }

    androidx.compose.material3.Scaffold(
        topBar = {
            androidx.compose.material3.TopAppBar(
                title = { androidx.compose.material3.Text("Privacy rights") },
                navigationIcon = {
                    androidx.compose.material3.TextButton(onClick = {
                        onDecision(RightsPortalDecision.Cancelled, "")
                    }) {
                        // Cancel reports Cancelled with an empty string as the second argument. A
                        // submit that is already running is not stopped.
                        androidx.compose.material3.Text("Cancel")
                    }
                },
                colors = androidx.compose.material3.TopAppBarDefaults.topAppBarColors(
                    containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface,
                ),
            )
        },
    ) { innerPadding ->
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(
                    androidx.compose.foundation.rememberScrollState(),
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
        ) {
            // Groups the subtitle under its own, tighter spacing inside the scrolling column.
            androidx.compose.foundation.layout.Column(
                verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
            ) {
                androidx.compose.material3.Text(
                    text = context.getString(R.string.draletec_rights_portal_subtitle),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }

            // The dropdown only reports the chosen type; the selection is stored in requestType
            // here.
            RequestTypeDropdown(context = context, value = requestType, onChange = { requestType = it })

            androidx.compose.material3.Text(
                text = context.getString(R.string.draletec_rights_portal_identifiers_header),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            )

            // Fields are drawn in list order. The empty-string default covers the first frame,
            // before the hydrating effect has added entries.
            identifiers.forEach { ident ->
                val value = identifierValues[ident.key] ?: ""
                IdentifierField(
                    identifier = ident,
                    value = value,
                    onChange = { identifierValues[ident.key] = it },
                )
            }

            androidx.compose.material3.Text(
                text = context.getString(R.string.draletec_rights_portal_description_header),
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                style = androidx.compose.material3.MaterialTheme.typography.titleSmall,
            )
            // The description does not affect isFormValid; it is trimmed at submit and sent as
            // null when blank.
            androidx.compose.material3.OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                maxLines = 8,
                minLines = 3,
            )

            // errorMessage is set only by a failed submit and is cleared when the next submit
            // starts.
            if (errorMessage != null) {
                androidx.compose.material3.Text(
                    text = errorMessage ?: "",
                    color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                )
            }

            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(8.dp))
            // The onClick guard repeats the enabled check so that a second tap arriving before
            // recomposition cannot file the request twice.
            androidx.compose.material3.Button(
                onClick = {
                    if (!isFormValid || inFlight) return@Button
                    inFlight = true
                    errorMessage = null
                    val submittedIdentifiers = buildMap {
                        // Only keys in the current identifier list are sent, each trimmed, with
                        // blank values left out, in list order.
                        identifiers.forEach { ident ->
                            val v = identifierValues[ident.key]?.trim().orEmpty()
                            if (v.isNotEmpty()) put(ident.key, v)
                        }
                    }
                    val email = submittedIdentifiers.entries
                        .firstOrNull { it.key.lowercase().contains("email") }?.value
                    val mobile = submittedIdentifiers.entries
                        .firstOrNull {
                            // The contact email and mobile are chosen by key alone, not by label,
                            // taking the first match in list order. The fallback keys "email" and
                            // "mobile" fill both.
                            val k = it.key.lowercase()
                            k.contains("phone") || k.contains("mobile")
                        }?.value
                    val desc = description.trim().takeIf { it.isNotEmpty() }
                    scope.launch {
                        // The call runs in the screen's coroutine scope, so it is cancelled if the
                        // screen leaves composition.
                        try {
                            val filed = com.draletec.sdk.DRALETEC.rights.fileDsar(
                                requestType = requestType,
                                identifiers = submittedIdentifiers,
                                description = desc,
                                contactEmail = email,
                                contactMobile = mobile,
                            )
                            // On success inFlight stays true, so the button remains disabled while
                            // the host handles Submitted. The filed DSAR's reference number is
                            // returned as EXTRA_REFERENCE_NUMBER.
                            onDecision(RightsPortalDecision.Submitted, filed.dsar.referenceNumber)
                        } catch (e: Throwable) {
                            // If the exception has no message, a generic text is shown instead.
                            errorMessage = e.message ?: "Could not submit the request."
                            // Resetting inFlight re-enables the button so the user can retry with
                            // the same inputs.
                            inFlight = false
                        }
                    }
                },
                modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
                enabled = isFormValid && !inFlight,
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(),
            ) {
                // The label follows inFlight, so it keeps reading "Submitting…" after a success
                // until the activity finishes.
                androidx.compose.material3.Text(
                    if (inFlight) "Submitting…" else "File this request",
                )
            }
        }
    }
}

/**
 * The field holds no state of its own; the value and the updates to it are owned by
 * RightsPortalScreen's map.
 */
@Composable
private fun IdentifierField(
    identifier: RightsPortalIdentifier,
    value: String,
    onChange: (String) -> Unit,
) {
    // The keyboard type comes from the identifier's key and label, not from the value the user
    // types.
    val kbType = keyboardTypeFor(identifier)
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(2.dp),
    ) {
        // Required identifiers get a trailing asterisk in their label, matching the fields that
        // isFormValid insists on.
        androidx.compose.material3.OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            label = {
                androidx.compose.material3.Text(
                    text = if (identifier.required) "${identifier.label} *" else identifier.label,
                )
            },
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                keyboardType = kbType,
            ),
            singleLine = true,
        )
        // Help text is shown only when it is present and non-empty.
        if (!identifier.helpText.isNullOrEmpty()) {
            androidx.compose.material3.Text(
                text = identifier.helpText ?: "",
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Email is tested first, so an identifier whose key or label contains both "email" and "phone"
 * gets the Email keyboard. For example, "Mobile number" maps to Phone and "Customer ID" maps to
 * Text.
 */
private fun keyboardTypeFor(identifier: RightsPortalIdentifier): KeyboardType =
    when {
        identifier.key.lowercase().contains("email") || identifier.label.lowercase().contains("email") ->
            androidx.compose.ui.text.input.KeyboardType.Email
        identifier.key.lowercase().contains("phone") || identifier.key.lowercase().contains("mobile")
            || identifier.label.lowercase().contains("phone")
            || identifier.label.lowercase().contains("mobile") ->
            androidx.compose.ui.text.input.KeyboardType.Phone
        else ->
            androidx.compose.ui.text.input.KeyboardType.Text
    }

/**
 * The opt-in is needed because ExposedDropdownMenuBox and menuAnchor are experimental Material 3
 * APIs.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun RequestTypeDropdown(context: Context, value: RequestType, onChange: (RequestType) -> Unit) {
    // Open/closed state stays local to the dropdown; the selected type is held by the caller.
    var expanded by remember { mutableStateOf(false) }
    // Tapping the anchor toggles the menu; picking an item or dismissing it closes the menu.
    androidx.compose.material3.ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
    ) {
        // The field is read-only, so the only way to change the shown value is through a menu
        // item; menuAnchor positions the menu against this field.
        androidx.compose.material3.OutlinedTextField(
            value = requestTypeLabel(value, context),
            onValueChange = { /* read-only via menu */ },
            readOnly = true,
            label = { androidx.compose.material3.Text("Request type") },
            trailingIcon = {
                androidx.compose.material3.ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            modifier = androidx.compose.ui.Modifier
                .menuAnchor()
                .fillMaxWidth(),
        )
        androidx.compose.material3.DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Lists every RequestType in declaration order, using the same localized labels as the
            // anchor field.
            RequestType.entries.forEach { type ->
                androidx.compose.material3.DropdownMenuItem(
                    text = { androidx.compose.material3.Text(requestTypeLabel(type, context)) },
                    onClick = {
                        onChange(type)
                        expanded = false
                    },
                )
            }
        }
    }
}

/**
 * The when is exhaustive over RequestType, so adding a constant without a label here fails to
 * compile.
 */
private fun requestTypeLabel(type: RequestType, context: Context): String = when (type) {
    RequestType.ACCESS -> context.getString(R.string.draletec_request_type_access)
    RequestType.CORRECTION -> context.getString(R.string.draletec_request_type_correction)
    RequestType.ERASURE -> context.getString(R.string.draletec_request_type_erasure)
    RequestType.PORTABILITY -> context.getString(R.string.draletec_request_type_portability)
    RequestType.OBJECTION -> context.getString(R.string.draletec_request_type_objection)
    RequestType.WITHDRAWAL -> context.getString(R.string.draletec_request_type_withdrawal)
    RequestType.NOMINATION -> context.getString(R.string.draletec_request_type_nomination)
}

/**
 * Every fallback identifier is optional, so until the config arrives, one non-blank value is
 * enough to submit.
 */
private val FALLBACK_IDENTIFIERS = listOf(
    RightsPortalIdentifier(key = "email", label = "Email address", required = false),
    RightsPortalIdentifier(key = "mobile", label = "Mobile number", required = false),
    RightsPortalIdentifier(key = "customerId", label = "Customer ID", required = false),
)
