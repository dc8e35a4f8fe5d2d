package app.faqs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.calc.AppResources
import app.settings.LocaleHelper
import com.google.android.material.snackbar.Snackbar
import com.zalnerio.easycrossapp.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FaqsDialog : androidx.fragment.app.DialogFragment () {

    // The fetch for the current view; it ends with the view, and a new view starts its own.
    private var faqsJob: Job? = null

    //Retrieve the root view of this Dialog and show an offline notice, closing the dialog once it is dismissed
    private fun showNoInternetSnackbar() {

        val dialog = this.dialog

        val rootView = dialog
                ?.findViewById<LinearLayout>(AppResources.ViewIds.dialogLayout)

        // The notice is built only when both the dialog and its layout exist; otherwise nothing is
        // shown and the dialog stays open.
        val noInternetSnack = if (dialog != null && rootView != null)
            Snackbar.make (rootView, this@FaqsDialog.resources.getString(R.string.no_internet),
                    Snackbar.LENGTH_LONG) else null

        noInternetSnack?.addCallback(object : Snackbar.Callback() {

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                // This runs for every dismiss event, including timeout and swipe, so the dialog
                // always closes with the notice.
                this@FaqsDialog.dialog?.dismiss()

            }

        })

        noInternetSnack?.show()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                    savedInstanceState: Bundle?): View? {

        setRetainInstance (true)

        // Inflates this DialogFragment's view
        return inflater.inflate(R.layout.faqs_dialog, container, false)

    }

    private suspend fun loadFaqs (language: String): List<FaqItem>? =
            FaqRepository.fetch(language)

    private class FaqsAdapter : FaqListAdapterBase ()

    override fun onStart() {

        super.onStart()

        //If the Dialog exists, make it fill the screen
        if (dialog != null) dialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    }

    override fun onDestroyView() {
        faqsJob?.cancel()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A stored "lang" preference wins; if the preferences are unavailable, the locale's
        // language is used, and the !! throws if that is null too.
        val lang = activity?.getSharedPreferences("locale",
                Context.MODE_PRIVATE)?.getString("lang",
                LocaleHelper.getLocale(requireContext ())?.language)
                ?: LocaleHelper.getLocale(activity)?.language!!

        //Needed to populate a list of faqs
        val faqsAdapter = FaqsAdapter ()

        //Reference to the list view that will be used to display faqs to the end-user
        val faqsView: androidx.recyclerview.widget.RecyclerView? = view
                .findViewById(AppResources.ViewIds.faqsList)

        //Configure the RecyclerView
        faqsView?.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(
                requireContext (), androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        faqsView?.adapter = faqsAdapter

        // SupervisorJob keeps a failing child from cancelling the scope's other children.
        val coroutine = CoroutineScope(Dispatchers.Main + SupervisorJob ())

        //Get faqs via coroutine and coroutine dispatcher
        faqsJob = coroutine.launch {

            //Obtain the faqs for the chosen language
            val faqs: List<FaqItem>? = loadFaqs (lang)

            //Post results from above to main layout here
            withContext(Dispatchers.Main) {

                // A null result is treated as offline, but an empty list still goes to the adapter
                // and shows no notice.
                if (faqs != null) faqsAdapter.setItems(faqs)

                else {

                    showNoInternetSnackbar ()

                }

            }

        }

        //Set the toolbar title
        view.findViewById<androidx.appcompat.widget.Toolbar>(AppResources.ViewIds.toolbar)
                .title = resources.getString(R.string.faqs)

    }

}
