package com.miberex.reminder.data
