/*
 * Renders one generic onboarding page from arguments set by newInstance, showing a link-input
 * form, a map/list toggle or neither, depending on two flags. User actions go to the activity
 * through Host: the toggle reports each chosen DisplayMode, and the button hands the trimmed link
 * to onConnectRequested and waits for its callback. While a request runs, the visible progress
 * indicator acts as the loading flag that keeps edits and pastes from re-enabling the button.
 */
package io.sellanor.sellanor.ui.onboarding

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import io.sellanor.sellanor.data.UserPreferences
import io.sellanor.sellanor.databinding.FragmentOnboardingBinding

class OnboardingFragment : Fragment() {

    private var _binding: FragmentOnboardingBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView, since the !! throws outside that window.
     * This is why the async callback checks _binding directly.
     */
    private val binding get() = _binding!!

    /**
     * Null when the activity does not implement Host, or after onDetach. Every call goes through
     * host?., so it then does nothing.
     */
    private var host: Host? = null

    /**
     * Read lazily on first use, so the arguments must be set before onViewCreated. A missing
     * string becomes empty and a missing flag becomes false.
     */
    private val title: String by lazy { requireArguments().getString(KEY_TITLE).orEmpty() }
    private val subtitle: String by lazy { requireArguments().getString(KEY_SUBTITLE).orEmpty() }
    private val isInput: Boolean by lazy { requireArguments().getBoolean(KEY_INPUT) }
    private val isModeSelector: Boolean by lazy { requireArguments().getBoolean(KEY_MODE_SELECTOR) }
    private var selectedDisplay = DisplayMode.MAP

    override fun onAttach(context: Context) {
        super.onAttach(context)
        host = context as? Host
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOnboardingBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.title.text = title
        binding.subtitle.text = subtitle
        binding.inputContainer.isVisible = isInput
        binding.modeSelector.isVisible = isModeSelector
        if (isInput) configureInput()
        if (isModeSelector) configureModeSelector()
    }

    override fun onDestroyView() {
        // Clearing the binding here lets a late connect callback detect that the view is gone.
        _binding = null
        super.onDestroyView()
    }

    override fun onDetach() {
        host = null
        super.onDetach()
    }

    private fun configureInput() {
        // The field starts empty, and an empty string fails isValid, so the button starts disabled
        // at 0.4 alpha.
        updateCtaEnabled("")
        binding.inputError.isVisible = false
        binding.cta.setOnClickListener {
            val text = binding.input.text?.toString().orEmpty()
            if (isValid(text)) {
                setLoading(true)
                // The result may arrive on any thread, so it is posted to the root view. If the
                // view is already destroyed, nothing is posted, and the check inside covers
                // destruction between posting and running.
                host?.onConnectRequested(text.trim()) { success, errorMessage ->
                    _binding?.root?.post {
                        if (_binding == null) return@post
                        setLoading(false)
                        binding.inputError.isVisible = !success
                        binding.inputError.text = errorMessage.orEmpty()
                        // On success the button stays disabled but fully opaque, reading as
                        // finished rather than unavailable.
                        if (success) {
                        binding.cta.isEnabled = false
                        binding.cta.alpha = 1f
                        binding.cta.text = "Импортировано"
                        binding.inputError.text = ""
                        binding.inputError.visibility = View.GONE
                    } else {
                            binding.cta.text = "Повторить"
                            updateCtaEnabled(binding.input.text?.toString().orEmpty())
                            Toast.makeText(
                                requireContext(),
                                errorMessage ?: "Не удалось импортировать ссылку",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } else {
                Toast.makeText(
                    requireContext(),
                    "Введите ссылку vless://, hy2:// или http(s)://",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        binding.input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Edits during a request are ignored so they cannot re-enable the button that
                // setLoading disabled.
                if (binding.inputProgress.isVisible) return
                updateCtaEnabled(s?.toString().orEmpty())
            }
        })
        binding.pasteButton.setOnClickListener { pasteFromClipboard() }
    }

    private fun configureModeSelector() {
        val ctx = requireContext()
        // A true preference selects MAP, and anything else selects LIST.
        selectedDisplay = if (UserPreferences.isDefaultMapMode(ctx, false)) {
            DisplayMode.MAP
        } else {
            DisplayMode.LIST
        }
        // The initial check runs before the listener is added, so it fires no callback. The host
        // is instead told the initial mode explicitly below.
        binding.displayToggle.check(if (selectedDisplay == DisplayMode.LIST) binding.listMode.id else binding.mapMode.id)
        binding.displayToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            selectedDisplay = if (checkedId == binding.listMode.id) DisplayMode.LIST else DisplayMode.MAP
            animatePreview(selectedDisplay)
            host?.onDisplayModeSelected(selectedDisplay)
        }
        host?.onDisplayModeSelected(selectedDisplay)
        // Zero duration snaps the previews into their starting state.
        animatePreview(selectedDisplay, immediate = true)
    }

    /**
     * Crossfades the two previews over 260 ms, or instantly when immediate. The shown preview goes
     * to alpha 1, scale 1.02 and translationY -6, and the hidden one to alpha 0, scale 0.94 and
     * translationY 10.
     */
    private fun animatePreview(mode: DisplayMode, immediate: Boolean = false) {
        val showList = mode == DisplayMode.LIST
        val targetListAlpha = if (showList) 1f else 0f
        val targetMapAlpha = if (showList) 0f else 1f
        val duration = if (immediate) 0L else 260L

        binding.listPreview.animate()
            .alpha(targetListAlpha)
            .scaleX(if (showList) 1.02f else 0.94f)
            .scaleY(if (showList) 1.02f else 0.94f)
            .translationY(if (showList) -6f else 10f)
            .setDuration(duration)
            .start()

        binding.mapPreview.animate()
            .alpha(targetMapAlpha)
            .scaleX(if (showList) 0.94f else 1.02f)
            .scaleY(if (showList) 0.94f else 1.02f)
            .translationY(if (showList) 10f else -6f)
            .setDuration(duration)
            .start()
    }

    private fun setLoading(isLoading: Boolean) {
        binding.inputProgress.isVisible = isLoading
        binding.cta.isEnabled = !isLoading
        binding.cta.text = if (isLoading) "Импортируем..." else "Подключить Horizon"
        // Because isEnabled was just set to !isLoading, the non-loading branch yields 1f, and
        // callers then set the final state.
        binding.cta.alpha = if (isLoading) 0.6f else if (binding.cta.isEnabled) 1f else 0.4f
    }

    private fun pasteFromClipboard() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is used, and a blank or empty clipboard leaves the field
        // unchanged.
        val text = clipboard.primaryClip?.getItemAt(0)?.coerceToText(requireContext())?.toString()
        if (!text.isNullOrBlank()) {
            binding.input.setText(text.trim())
            binding.input.setSelection(binding.input.text?.length ?: 0)
        }
        if (!binding.inputProgress.isVisible) updateCtaEnabled(binding.input.text?.toString().orEmpty())
    }

    private fun updateCtaEnabled(text: String) {
        val valid = isValid(text)
        binding.cta.isEnabled = valid
        binding.cta.alpha = if (valid) 1f else 0.4f
    }

    private fun isValid(value: String): Boolean {
        val t = value.trim()
        return t.startsWith("vless://", ignoreCase = true) ||
            t.startsWith("hy2://", ignoreCase = true) ||
            t.startsWith("hysteria2://", ignoreCase = true) ||
            t.startsWith("https://", ignoreCase = true) ||
            t.contains("vless://", ignoreCase = true) ||
            t.contains("hy2://", ignoreCase = true) ||
            t.contains("hysteria2://", ignoreCase = true)
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_SUBTITLE = "subtitle"
        private const val KEY_INPUT = "input"
        private const val KEY_MODE_SELECTOR = "modeSelector"

        /**
         * modeIndex is not passed on, so only the text and the two flags reach the fragment.
         */
        fun newInstance(page: OnboardingPage): OnboardingFragment {
            return OnboardingFragment().apply {
                arguments = bundleOf(
                    KEY_TITLE to page.title,
                    KEY_SUBTITLE to page.subtitle,
                    KEY_INPUT to page.isInput,
                    KEY_MODE_SELECTOR to page.isModeSelector
                )
            }
        }
    }

    interface Host {
        /**
         * The implementation must call onResult, or the page stays loading with the button
         * disabled.
         */
        fun onConnectRequested(uri: String, onResult: (success: Boolean, errorMessage: String?) -> Unit)
        fun onDisplayModeSelected(mode: DisplayMode) {}
    }

    enum class DisplayMode {
        MAP,
        LIST
    }
}
