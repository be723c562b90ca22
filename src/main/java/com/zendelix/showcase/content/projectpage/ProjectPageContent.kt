package com.zendelix.showcase.content.projectpage

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.zendelix.formatting.FormatterFactory
import com.zendelix.sdk.objects.project.ProjectPage

// The parts of a project (CMS) page such as the Discover and challenges landing pages: views in the
// page layout that show a part of the page (presenters) and the actions their taps ask for.

/** Something a tap on a project page asks for, run by the page fragment against its page. */
fun interface ProjectPageAction {
    fun execute(fragment: Fragment, page: ProjectPage, arguments: Bundle?)
}

/** The page fragment that runs the actions of its presenters. */
interface ProjectPageListener {
    fun onAction(action: ProjectPageAction)
}

/** A view of a project page that shows its part of the page once the page arrives. */
interface ProjectPageContentPresenter {
    fun bind(host: Fragment, formatter: FormatterFactory, page: ProjectPage)

    fun setListener(listener: ProjectPageListener?)
}
