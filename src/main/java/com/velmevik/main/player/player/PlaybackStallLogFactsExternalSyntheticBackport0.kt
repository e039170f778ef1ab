package com.velmevik.main.player.player
