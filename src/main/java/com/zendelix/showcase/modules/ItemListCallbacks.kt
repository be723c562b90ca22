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
