-- Stand-in voice server seeding: three group channels under Root and an @all ACL on Root (run with sqlite3 while murmurd is stopped).
-- Root (channel 0) is added by murmurd itself on first boot; 1822 = Traverse|Enter|Speak|MuteDeafen (priority speaker)|Whisper|TextMessage|MakeTempChannel.
INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, 1, 0, '一组', 1);
INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, 2, 0, '二组', 1);
INSERT INTO acl (server_id, channel_id, priority, user_id, group_name, apply_here, apply_sub, grantpriv, revokepriv)
  VALUES (1, 0, 4, NULL, 'all', 1, 1, 1822, 0);
-- 三组 can be seen but not entered: Enter (0x4) revoked for @all.
INSERT INTO channels (server_id, channel_id, parent_id, name, inheritacl) VALUES (1, 3, 0, '三组', 1);
INSERT INTO acl (server_id, channel_id, priority, user_id, group_name, apply_here, apply_sub, grantpriv, revokepriv)
  VALUES (1, 3, 1, NULL, 'all', 1, 1, 0, 4);
