-- Ongoing meetings: one row per meeting the host has set up. MEETING_KEY is the
-- meeting's sysID; the gateway fills IP_ADDRESS and RESOURCE_ID when its agent connects.
CREATE TABLE IF NOT EXISTS RCOnGoingMeetings (
  MEETING_KEY BIGINT PRIMARY KEY,
  MEETING_STATUS INT,
  IP_ADDRESS VARCHAR(255),
  RESOURCE_ID BIGINT
);
