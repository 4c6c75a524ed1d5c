-- Seed rows, safe at every start: existing rows, and values an admin has set, are left alone.
-- Every setting the code reads has a row, since updating a setting never creates one. Values are
-- the ones the code falls back to.
INSERT INTO app_setting (setting_key, value, description, category, secret, updated_at) VALUES
    ('whatsapp.enabled', 'false', 'Send WhatsApp alerts to parents on each punch (true/false)', 'WHATSAPP', false, now()),
    ('whatsapp.phone_number_id', '', 'WhatsApp Cloud API phone number id', 'WHATSAPP', false, now()),
    ('whatsapp.access_token', '', 'WhatsApp Cloud API access token', 'WHATSAPP', true, now()),
    ('whatsapp.template_in', 'student_checkin', 'Template sent when a student punches IN', 'WHATSAPP', false, now()),
    ('whatsapp.template_out', 'student_checkout', 'Template sent when a student punches OUT', 'WHATSAPP', false, now()),
    ('whatsapp.template_language', 'en_US', 'Language code of the templates', 'WHATSAPP', false, now()),
    ('whatsapp.webhook_verify_token', '', 'Token the Cloud API sends to verify the status webhook', 'WHATSAPP', true, now()),
    ('etimeoffice.enabled', 'false', 'Let the bridge poll e-TimeOffice for punches (true/false)', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.corporate_id', '', 'e-TimeOffice corporate id', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.username', '', 'e-TimeOffice user name', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.password', '', 'e-TimeOffice password', 'ETIMEOFFICE', true, now()),
    ('etimeoffice.api_base_url', 'https://api.etimeoffice.com/api', 'e-TimeOffice API base URL', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.poll_interval_seconds', '300', 'Seconds between the bridge''s polls', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.lookback_days', '1', 'Days of punches the bridge fetches on each poll', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.student_code_prefix', 'ST', 'Prefix that turns an e-TimeOffice employee code into a student code', 'ETIMEOFFICE', false, now()),
    ('etimeoffice.bridge_key', '', 'Key the bridge sends as X-Bridge-Key to read this configuration', 'ETIMEOFFICE', true, now())
ON CONFLICT (setting_key) DO NOTHING;

-- The initial admin; its password (admin123, see the README) should be changed after the first login.
INSERT INTO users (username, password, full_name, email, role, active) VALUES
    ('admin', '$2a$10$I36P.6SQ9tBDQWDlNX7v9uzPUJj.ObgID7FQdo.jHSxNlbkVZjYYi', 'Administrator', NULL, 'ADMIN', true)
ON CONFLICT (username) DO NOTHING;
