|djuabst|group`B`interstitial_interval`60|djuaben|
