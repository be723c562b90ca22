package com.zendelix.showcase.modules

// ListItemCallback is an inner class of BaseModuleFragment, so it is created with the fragment as receiver
internal fun TrackRecorderModuleFragment.createItemListCallbacks(items: List<Any>): BaseModuleFragment.ListItemCallback =
        object : BaseModuleFragment.ListItemCallback(items) {
            override fun onFinished() {

            }

            override fun onStarted() {

            }

            override fun onItemClicked(item: BaseModuleFragment.ListItem) {

            }


            override fun onCheckedChanged(checked: Boolean) {

            }
        }

/** The tab configuration of the track recorder page: its [items], then the [tabs] not among them. */
internal fun ItemListCallbacks(fragment: TrackRecorderModuleFragment, items: List<Any>, tabs: List<Any>): BaseModuleFragment.ListItemCallback =
        fragment.createItemListCallbacks((items + tabs).distinct())
